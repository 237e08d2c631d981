package com.telbetix.gateway.e2e;

import static com.telbetix.gateway.e2e.Gateway.GSON;
import static com.telbetix.gateway.e2e.Gateway.HUB;
import static com.telbetix.gateway.e2e.Gateway.get;
import static com.telbetix.gateway.e2e.Gateway.message;
import static com.telbetix.gateway.e2e.Gateway.post;
import static com.telbetix.gateway.e2e.Gateway.type;
import static com.telbetix.gateway.e2e.Gateway.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telbetix.gateway.e2e.Gateway.FakeService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TELBETIX-ADAPTER's jobs, asked as the AS400 listener asks them: a FUN message whose value is the
 * Gson-quoted FUN text, sent through the hub to TELBETIX-ADAPTER.in and answered with TXT XML. The
 * A37/A38 plug-ins that get the K10/K11 requests are the test's own (section NET1.E2E); the section
 * data comes from CONFIG-MANAGER and the host stand-in (stubs/host/host-data.txt), events go to the
 * host through A37-TELBETIX-DISPATCHER.
 */
class AdapterTest {

	/**
	 * resolveSibling swaps the last part of the working directory, so from a module folder such as
	 * e2e this gives .runtime/host/received.txt beside it. The file can be absent until the host
	 * has received something; received copes with that.
	 */
	static final Path RECEIVED = Path.of(System.getProperty("user.dir")).resolveSibling(".runtime/host/received.txt");
	/**
	 * Shared by all tests: created and registered before all of them and closed after all of them,
	 * so every test talks through the same three queues.
	 */
	static FakeService listener;
	static FakeService a37;
	static FakeService a38;

	@BeforeAll
	static void register() throws Exception {
		listener = new FakeService("E2E-LISTENER");
		listener.register();
		a37 = new FakeService("A37-NET1.E2E");
		// The flag is put in place before register is called, so it is already set when the fake
		// registers.
		a37.extra.put("a37Plugin", true);
		// PNG gets "1", and K10 gets a single Weight value, which a37K10IsAnsweredByThePlugin
		// expects back as the row Weight|1.5. Any other type gets null.
		a37.answer = m -> "PNG".equals(type(m)) ? "1" : "K10".equals(type(m)) ? "{\"Weight\":\"1.5\"}" : null;
		a37.register();
		a38 = new FakeService("A38-NET1.E2E");
		a38.extra.put("a38Plugin", true);
		// Same scheme for the A38 fake, except that the K11 reply is built from the request by
		// k11Answer.
		a38.answer = m -> "PNG".equals(type(m)) ? "1" : "K11".equals(type(m)) ? k11Answer(m) : null;
		a38.register();
	}

	/** The A38 plug-in's answer to a K11: its decoded payload as the raw text, or "raw text". */
	static String k11Answer(JsonObject k11) {
		// The K11 value is itself JSON text. Its data object carries Payload in the SND.PAY test
		// and none in the SND.OUT test, so the two tests get different ResponseRawText values.
		JsonObject data = JsonParser.parseString(value(k11)).getAsJsonObject().getAsJsonObject("data");
		String raw = data.has("Payload") ? data.get("Payload").getAsString() : "raw text";
		// GSON.toJson quotes and escapes raw so it embeds as a JSON string. Without a Payload this
		// gives {"0":{"Status":"OK","Value":"42","ResponseRawText":"raw text"}}, which
		// a38K11IsAnsweredByThePlugin expects as the row OK|42|raw text.
		return "{\"0\":{\"Status\":\"OK\",\"Value\":\"42\",\"ResponseRawText\":" + GSON.toJson(raw) + "}}";
	}

	@AfterAll
	static void unregister() {
		listener.close();
		a37.close();
		a38.close();
	}

	/** The adapter's answer to the FUN. */
	static String ask(String fun) throws InterruptedException {
		// The FUN is sent as a JSON string, so quotes and backslashes inside it arrive escaped.
		return answer(listener, "FUN", GSON.toJson(fun));
	}

	/** The answer (payload value) to a message to TELBETIX-ADAPTER.in. */
	static String answer(FakeService from, String type, String value) throws InterruptedException {
		// The map carries a correlationId, which the loop below uses to pick this request's reply
		// out of anything else the listener receives.
		Map<String, Object> msg = message(from.uuid, "TELBETIX-ADAPTER.in", type, value);
		post(HUB + "/sendmessage/", msg);
		// Non-RES messages and replies to other requests, such as late answers from earlier tests,
		// are skipped. When next gives null the loop ends and the request counts as unanswered.
		for (JsonObject got = from.next(90); got != null; got = from.next(90)) {
			if ("RES".equals(got.get("messageType").getAsString())
					&& msg.get("correlationId").equals(got.get("correlationId").getAsString())) {
				// A matching reply must carry a TXT payload; with any other type the test fails
				// here instead of returning.
				assertEquals("TXT", type(got));
				return value(got);
			}
		}
		throw new AssertionError("no answer to " + value);
	}

	/** The host stand-in's record of received events once it contains text, or after 60 s. */
	static String received(String text) throws Exception {
		// Starting empty makes the first check fail unless text is empty. 120 rounds of 500 ms
		// bound the wait at about 60 s. The whole file is read again each round because it may not
		// exist yet or may not hold the event yet. If text never shows up, the last read is still
		// returned, and the caller's assertions then fail and show it.
		String body = "";
		for (int i = 0; i < 120 && !body.contains(text); i++) {
			Thread.sleep(500);
			body = Files.exists(RECEIVED) ? Files.readString(RECEIVED) : "";
		}
		return body;
	}

	/**
	 * Each missing part fails with the part and the whole XML in the message, so one failure shows
	 * what the adapter actually answered.
	 */
	static void assertContains(String xml, String... parts) {
		for (String part : parts) {
			assertTrue(xml.contains(part), part + " in " + xml);
		}
	}

	/**
	 * Takes the IDMIC column of the hub's list for the type; for example, type a37 reads
	 * /frontend/hub/a37MicroserviceList, and the fake registered above would appear as
	 * A37-NET1.E2E.
	 */
	static List<String> plugins(String type) {
		return HubTest.column(get(HUB + "/frontend/hub/" + type + "MicroserviceList").json(), "IDMIC");
	}

	@Test
	void a37Initialisation() throws Exception {
		assertContains(ask("F(EXB;JA_00_51;FMK.INI) 1(;;) 2(;;) 3(;;) 4(;;) 5(;;)"),
				"<Riga Fld=\"*OK|Inizializzazione interfaccia col campo effettuata\"/>");
	}

	@Test
	void a37NetworkTreeHasTheNetworksWithRegisteredPlugins() throws Exception {
		// NET1 must appear, while NET2 must be missing from the tree.
		String tree = ask("F(TRE;JA_00_51;NTW.TRE) 1(;;) 2(;;) 3(;;) 4(;;) 5(;;)");
		assertContains(tree, "<Base", "Codice=\"NET1\"");
		assertFalse(tree.contains("Codice=\"NET2\""), tree);
	}

	@Test
	void a37K10IsAnsweredByThePlugin() throws Exception {
		// 3(;;NET1.E2E) names the section whose plug-in is the a37 fake, so the K10 reaches it and
		// its Weight answer comes back as a row.
		assertContains(ask("F(EXB;JA_00_51;SND.OUT) 1(;;) 2(;;) 3(;;NET1.E2E) 4(;;) 5(;;) INPUT(MSGOUT(Item(I1)))"),
				"<Riga Fld=\"Weight|1.5\"/>");
	}

	@Test
	void a37SectionAttributes() throws Exception {
		assertContains(ask("F(EXB;JA_00_51;SEZ.ATR) 1(;;NET1) 2(;;NET1.MULTI) 3(;;) 4(;;) 5(;;)"),
				"<Riga Fld=\"SEZ|Sez|NET1.MULTI\"/>", "<Riga Fld=\"CLS|Class|com.telbetix.iostpi.multidummy.MultiDummyConnector\"/>");
	}

	@Test
	void a37SubVariables() throws Exception {
		assertContains(ask("F(EXB;JA_00_51;SUB.VAR) 1(;;NET1) 2(;;NET1.KEPWARE) 3(;;NET1.KEPWARE.LINE1) 4(;;) 5(;;)"), "Cod=\"TpDato\"",
				"<Riga Fld=\"||||Weight|Scale weight|||Line1.Scale.Weight||Count||\"/>", "<Riga Fld=\"||||Count|Piece count|||Line1.Scale.Count||||\"/>");
	}

	@Test
	void a37SubMessages() throws Exception {
		assertContains(ask("F(EXB;JA_00_51;SUB.MSG) 1(;;NET1) 2(;;NET1.MULTI) 3(;;NET1.MULTI.S1) 4(;;) 5(;;)"),
				"Cod=\"IO\"", "<Riga Fld=\"O|Item|AR\"/>", "<Riga Fld=\"O|Weight|NR\"/>");
	}

	@Test
	void a37StatisticsHistory() throws Exception {
		assertContains(ask("F(EXB;JA_00_51;STA.HST) 1(;;) 2(;;) 3(;;) 4(;;) 5(;;)"), "Cod=\"TIME\"", "Cod=\"IN\"");
	}

	@Test
	void a37StatisticsNow() throws Exception {
		// the live row counts what came since the hub's statistics timer last stored a period
		String now = "";
		// Posts an EVT to the a37 fake's key and asks again, up to 5 times, until a row appears.
		// Retrying covers a period being stored between the event and the question, which would
		// leave the live row empty.
		for (int i = 0; i < 5 && !now.contains("<Riga Fld="); i++) {
			post(HUB + "/sendmessage/", message(a37.uuid, "A37-NET1.E2E.a37", "EVT", "{}"));
			now = ask("F(EXB;JA_00_51;STA.NOW) 1(;;) 2(;;) 3(;;) 4(;;) 5(;;)");
		}
		assertContains(now, "Cod=\"TIME\"", "<Riga Fld=");
	}

	@Test
	void a38Initialisation() throws Exception {
		assertContains(ask("F(EXB;JA_00_52;FMK.INI) 1(;;) 2(;;) 3(;;) 4(;;) 5(;;)"),
				"<Riga Fld=\"*OK|Inizializzazione interfaccia con i webservices effettuata\"/>");
	}

	@Test
	void a38NetworkTreeHasTheNetworksWithRegisteredPlugins() throws Exception {
		String tree = ask("F(TRE;JA_00_52;NTW.TRE) 1(;;) 2(;;) 3(;;) 4(;;) 5(;;)");
		assertContains(tree, "<Base", "Codice=\"NET1\"");
		assertFalse(tree.contains("Codice=\"NET2\""), tree);
	}

	@Test
	void a38K11IsAnsweredByThePlugin() throws Exception {
		// No PAYLOAD is given, so k11Answer falls back to raw text.
		assertContains(ask("F(EXB;JA_00_52;SND.OUT) 1(;;) 2(;;) 3(;;NET1.E2E) 4(;;GET) 5(;;) INPUT(MSGOUT(P(1)))"),
				"Cod=\"ResponseRawText\"", "<Riga Fld=\"OK|42|raw text\"/>");
	}

	@Test
	void a38PayloadIsDecodedCheckedAndAnsweredAsText() throws Exception {
		// The first request carries a digest the adapter accepts, and the decoded payload comes
		// back as CDATA content. The second carries a different digest and must get the *ERROR row
		// instead of an answer.
		assertContains(ask("F(EXB;JA_00_52;SND.PAY) 1(;;) 2(;;) 3(;;NET1.E2E) 4(;;POST) 5(;;) "
				+ "INPUT(MSGOUT(P(1)) PAYLOAD(aGVsbG8=) MD5(5D41402ABC4B2A76B9719D911017C592))"), "\n<Contenuto><![CDATA[hello]]>", "Testo=\"Status\"");
		assertContains(ask("F(EXB;JA_00_52;SND.PAY) 1(;;) 2(;;) 3(;;NET1.E2E) 4(;;POST) 5(;;) "
				+ "INPUT(MSGOUT(P(1)) PAYLOAD(aGVsbG8=) MD5(00000000000000000000000000000000))"),
				"<Riga Fld=\"*ERROR|Verifica MD5 del PAYLOAD fallita\"/>");
	}

	@Test
	void a38SectionAttributes() throws Exception {
		assertContains(ask("F(EXB;JA_00_52;SEZ.ATR) 1(;;NET1) 2(;;NET1.WSC) 3(;;) 4(;;) 5(;;)"),
				"<Riga Fld=\"SEZ|Sez|NET1.WSC\"/>", "<Riga Fld=\"CLS|Class|com.telbetix.stubs.wsc.WebServiceConnector\"/>");
	}

	@Test
	void a38SubVariables() throws Exception {
		assertContains(ask("F(EXB;JA_00_52;SUB.VAR) 1(;;NET1) 2(;;NET1.WSC) 3(;;NET1.WSC.VERSION) 4(;;) 5(;;)"),
				"Cod=\"Name\"", "Cod=\"Ptr\"");
	}

	@Test
	void a38SubMessages() throws Exception {
		assertContains(ask("F(EXB;JA_00_52;SUB.MSG) 1(;;NET1) 2(;;NET1.WSC) 3(;;NET1.WSC.VERSION) 4(;;) 5(;;)"),
				"Cod=\"IO\"", "Cod=\"Ogg\"");
	}

	@Test
	void a38SectionConfiguration() throws Exception {
		assertContains(ask("F(EXB;JA_00_52;SEZ.CNF) 1(;;NET1) 2(;;NET1.WSC) 3(;;CNF) 4(;;) 5(;;)"), "<Riga Fld=\"Format|TXT\"/>");
	}

	@Test
	void a38SubMethods() throws Exception {
		assertContains(ask("F(EXB;JA_00_52;SUB.MET) 1(;;NET1) 2(;;NET1.WSC) 3(;;NET1.WSC.VERSION) 4(;;) 5(;;)"),
				"Cod=\"Timeout\"", "<Riga Fld=\"VERSION|Version of the gateway|10000\"/>");
	}

	@Test
	void rabbitQueues() throws Exception {
		assertContains(ask("F(EXB;JC_00_00;GTW.RABBIT) 1(;;) 2(;;) 3(;;) 4(;;) 5(;;)"), "Cod=\"NAME\"", "TELBETIX-ADAPTER");
	}

	@Test
	void rabbitQueuePurge() throws Exception {
		// The queue stays registered only inside the try block, and it is closed once the purge
		// answer has been checked.
		try (FakeService queue = new FakeService("E2E-PURGE")) {
			queue.register();
			assertContains(ask("F(EXB;JC_00_00;GTW.PURQUE) 1(;;E2E-PURGE) 2(;;) 3(;;) 4(;;) 5(;;)"),
					"Testo=\"Purging queue E2E-PURGE\"");
		}
	}

	@Test
	void rabbitQueueInUseIsNotDeleted() throws Exception {
		// The fake is still registered while the request runs, so the adapter finds the queue in
		// use and answers with the warning instead of deleting it.
		try (FakeService queue = new FakeService("E2E-DELQUE")) {
			queue.register();
			assertContains(ask("F(EXB;JC_00_00;GTW.DELQUE) 1(;;E2E-DELQUE) 2(;;) 3(;;) 4(;;) 5(;;)"),
					"Testo=\"Attention!!! Queue E2E-DELQUE in use!!!\"");
		}
	}

	@Test
	void fileServiceIsAnsweredByTheResourceManager() throws Exception {
		// Creating the folder first gives the listing an existing path, whether or not another
		// test already made it.
		java.nio.file.Files.createDirectories(ResourceTest.ETC.resolve("gtw-plugin-template"));
		assertContains(ask("F(EXB;JA_00_05;LIS.FIL) 1(;;" + ResourceTest.ETC.resolve("gtw-plugin-template") + ") 2(;;) 3(;;) 4(;;) 5(;;)"),
				"<UiTelbetix", "Cod=\"NAME\"");
	}

	@Test
	void otherFunIsAnsweredByTheHost() throws Exception {
		// The adapter does not handle this FUN itself, so the answer comes from the host and must
		// hold the same subs rows As400Test checks.
		As400Test.assertSubs(ask(As400Test.SUBS));
	}

	@Test
	void hostSectionListsAreCutToTheRegisteredPlugins() throws Exception {
		// For each type, every known section must appear in the host list exactly when a plug-in
		// named TYPE-section is registered with the hub. For example, NET1.WSC is listed if and
		// only if A38-NET1.WSC is among the a38 plug-ins.
		for (String type : new String[] { "a37", "a38" }) {
			List<String> registered = plugins(type);
			String list = ask("F(XML;LOA07_SE;LIS.EXP) 1(SE;GRU." + type.toUpperCase() + ";NET1) 2(;;) 3(;;) 4(;;) 5(;;)");
			assertContains(list, "Codice=\"NET1\"");
			for (String section : type.equals("a37") ? List.of("NET1.MULTI", "NET1.SOCKET") : List.of("NET1.WSC")) {
				assertEquals(registered.contains(type.toUpperCase() + "-" + section), list.contains("Codice=\"" + section + "\""),
						section + " in " + list);
			}
		}
	}

	@Test
	void unknownServiceGetsTheEmptyAnswer() throws Exception {
		// The whole answer is compared, not fragments: an unknown service gets only the XML header
		// and an empty UiTelbetix element.
		assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<UiTelbetix Testo=\"\">\n</UiTelbetix>",
				ask("F(EXB;JA_00_99;XXX.YYY) 1(;;) 2(;;) 3(;;) 4(;;) 5(;;)"));
	}

	@Test
	void eventReachesTheHost() throws Exception {
		// nanoTime gives each run a fresh sub id, so received waits for this run's event and not
		// for one left in the file by an earlier run.
		String sub = "E2E.EVT" + System.nanoTime();
		post(HUB + "/sendmessage/", message(listener.uuid, "TELBETIX-ADAPTER.in", "EVT",
				"{\"sourceSubId\":\"" + sub + "\",\"timestamp\":1700000000000,\"dataTable\":{\"Note\":\"a(b)\"}}"));
		// The event reaches the host as an SND.MSG FUN: sourceSubId goes into parameter 1, the
		// timestamp into 4, and each dataTable entry into INPUT(MSG(...)). The value a(b) arrives
		// wrapped in the _$_STXT_$_ and _$_ETXT_$_ markers.
		assertContains(received("1(SE;SUB.A37;" + sub + ")"), "F(EXB;LOA37_SE;SND.MSG) 1(SE;SUB.A37;" + sub
				+ ") 4(I3;1;1700000000000) 5(V3;LSE;", "6(NP;;0) INPUT(MSG(Note(_$_STXT_$_a(b)_$_ETXT_$_)))");
	}

	@Test
	void noticeReachesTheHost() throws Exception {
		String sub = "E2E.NOT" + System.nanoTime();
		post(HUB + "/sendmessage/", message(listener.uuid, "TELBETIX-ADAPTER.in", "NOT", "{\"sourceSubId\":\"" + sub
				+ "\",\"timestamp\":1700000000000,\"level\":\"W\",\"code\":\"42\",\"dataTable\":{\"K\":\"v\"}}"));
		// For a notice, level and code go into TYP and COD, and the dataTable goes into DAT, all
		// inside MSG.
		assertContains(received("1(SE;SUB.A37;" + sub + ")"), "1(SE;SUB.A37;" + sub + ") 4(I3;1;1700000000000)",
				"INPUT(MSG(TYP(W) COD(42) DAT(K(v))))");
	}

	@Test
	void adapterIsRegistered() {
		assertTrue(get(HUB + "/microserviceListJson").json().has("TELBETIX-ADAPTER"));
	}
}
