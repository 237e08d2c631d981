/*
 * Exercises the resource manager end to end along three routes: its own REST endpoints, the hub's
 * /frontend/resource pages, and bus messages to RESOURCE-MANAGER.in sent from a FakeService
 * through ask. Uploads are built by hand as multipart bodies, and XML answers are parsed with the
 * JDK's DOM parser. Stored files are checked directly under ETC, the running server's etc folder,
 * so these tests need the server's file system. Uploaded names carry System.nanoTime() so that
 * runs do not collide, and tests delete what they store.
 */
package com.telbetix.gateway.e2e;

import static com.telbetix.gateway.e2e.Gateway.BASE;
import static com.telbetix.gateway.e2e.Gateway.HUB;
import static com.telbetix.gateway.e2e.Gateway.get;
import static com.telbetix.gateway.e2e.Gateway.message;
import static com.telbetix.gateway.e2e.Gateway.post;
import static com.telbetix.gateway.e2e.Gateway.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telbetix.gateway.e2e.Gateway.Answer;
import com.telbetix.gateway.e2e.Gateway.FakeService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The resource manager's jobs (templates, gateway session, file services), called as a user calls
 * them: on its own REST API, through the hub's frontend and through the message bus.
 */
class ResourceTest {

	/**
	 * Base URL of the resource manager's REST API.
	 */
	static final String RES = BASE + "/gtw-resource-manager/api/services";
	/** ~/etc of the running server (./gateway gives Payara the user.home .runtime/home). */
	static final Path ETC = Path.of(System.getProperty("user.dir")).resolveSibling(".runtime/home/etc");
	/**
	 * One shared client for the multipart uploads and the byte-array download, which Gateway.get
	 * does not cover.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/** Values of one column of a table answered as JSON. */
	static List<String> column(JsonObject table, String column) {
		// Same reading as HubTest.column: rows[i].cells[column].value for each row.
		List<String> values = new java.util.ArrayList<>();
		table.getAsJsonArray("rows").forEach(r -> values.add(
				r.getAsJsonObject().getAsJsonObject("cells").getAsJsonObject(column).get("value").getAsString()));
		return values;
	}

	static byte[] randomBytes(int size) {
		// Unseeded, so each call gives different content; the duplicate-upload check relies only
		// on the file name.
		byte[] bytes = new byte[size];
		new Random().nextBytes(bytes);
		return bytes;
	}

	/** A multipart/form-data POST with one file part. */
	static Answer upload(String url, String part, String fileName, byte[] content) throws Exception {
		// A new boundary per request, from the nano clock.
		String boundary = "e2e" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// One part: the boundary line, Content-Disposition with the form field name and file name,
		// the content type, a blank line, the raw bytes, then the closing boundary with a trailing
		// "--".
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
		return new Answer(response.statusCode(), response.body());
	}

	static Element xml(String text) throws Exception {
		// The text is turned back into bytes as ISO-8859-1, one byte per character, before the DOM
		// parser reads it.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
		return doc.getDocumentElement();
	}

	/** Sends a request to RESOURCE-MANAGER through the hub and waits for its answer. */
	static JsonObject ask(FakeService from, String type, String value) throws InterruptedException {
		// Each message gets a correlationId from Gateway.message, which is used below to pick out
		// the matching answer.
		Map<String, Object> msg = message(from.uuid, "RESOURCE-MANAGER.in", type, value);
		post(HUB + "/sendmessage/", msg);
		// Deliveries with another correlationId are skipped. The loop ends with null once next(60)
		// returns null, that is when nothing more arrives.
		for (JsonObject m; (m = from.next(60)) != null;) {
			if (msg.get("correlationId").equals(m.get("correlationId").getAsString())) {
				return m;
			}
		}
		return null;
	}

	static List<String> hubTemplates() {
		// The NAME column of the templates table as shown by the hub's frontend.
		return column(get(HUB + "/frontend/resource/listTemplates").json(), "NAME");
	}

	@Test
	void templateUploadedIsListedDownloadedAndDeletedThroughTheHub() throws Exception {
		String name = "e2e-" + System.nanoTime() + ".war";
		byte[] content = randomBytes(5000);

		// Uploaded straight to the resource manager, then expected in both the hub's list and the
		// manager's own list.
		Answer uploaded = upload(RES + "/uploadTemplate", "file", name, content);
		assertEquals(200, uploaded.status(), uploaded.body());
		assertTrue(uploaded.body().contains("File " + name + " is uploaded"), uploaded.body());
		assertTrue(hubTemplates().contains(name));
		assertTrue(column(JsonParser.parseString(get(RES + "/listTemplates").body()).getAsJsonObject(), "NAME").contains(name));

		HttpResponse<byte[]> download = CLIENT.send(HttpRequest.newBuilder(URI.create(RES + "/downloadTemplate/" + name)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, download.statusCode());
		// The downloaded bytes must equal the 5000 random bytes sent, byte for byte.
		assertArrayEquals(content, download.body());

		assertTrue(get(HUB + "/frontend/resource/deleteTemplate/" + name).body().contains("Template " + name + " is deleted"));
		assertFalse(hubTemplates().contains(name));
	}

	@Test
	void uploadServiceStoresAJarOnceAndAnswersWellFormedXml() throws Exception {
		String name = "e2e-" + System.nanoTime() + ".jar";

		// UploadService takes a part named WTX_FILE and answers XML, whose Messaggio element
		// carries the text in Testo.
		Answer first = upload(RES + "/UploadService", "WTX_FILE", name, randomBytes(100));
		assertEquals(200, first.status());
		assertEquals("File caricato", ((Element) xml(first.body()).getElementsByTagName("Messaggio").item(0)).getAttribute("Testo"));
		assertTrue(Files.exists(ETC.resolve("gtw-plugin-template").resolve(name)));
		// A second upload under the same name answers 400, even though its content differs.
		assertEquals(400, upload(RES + "/UploadService", "WTX_FILE", name, randomBytes(100)).status());

		// The direct deleteTemplate answers JSON {"message":"OK"} and removes the file from
		// gtw-plugin-template.
		assertEquals("{\"message\":\"OK\"}", get(RES + "/deleteTemplate/" + name).body());
		assertFalse(Files.exists(ETC.resolve("gtw-plugin-template").resolve(name)));
	}

	@Test
	void onlyWarAndJarFilesAreTakenAsTemplates() throws Exception {
		// A .txt name is refused by both upload endpoints with 400, and nothing reaches the hub's
		// list.
		Answer refused = upload(RES + "/uploadTemplate", "file", "e2e.txt", randomBytes(10));
		assertEquals(400, refused.status());
		assertTrue(refused.body().contains("File extension not valid"), refused.body());
		assertEquals(400, upload(RES + "/UploadService", "WTX_FILE", "e2e.txt", randomBytes(10)).status());
		assertFalse(hubTemplates().contains("e2e.txt"));
	}

	@Test
	void deletingAMissingOrOutsideTemplateIsRefused() throws Exception {
		assertTrue(get(HUB + "/frontend/resource/deleteTemplate/e2e-missing.war").body().contains("not deleted"));

		// A %2F-encoded path leaving the template folder toward the resource manager's own
		// properties file.
		String outside = "..%2Fgtw-configuration%2Fgtw-resource-manager.properties";
		assertTrue(get(HUB + "/frontend/resource/deleteTemplate/" + outside).body().contains("not deleted"));
		Answer direct = get(RES + "/deleteTemplate/" + outside);
		// Directly, the same delete answers 400 with {"message":"KO"}, and downloads of outside or
		// missing names answer 400.
		assertEquals(400, direct.status());
		assertEquals("{\"message\":\"KO\"}", direct.body());
		assertEquals(400, get(RES + "/downloadTemplate/" + outside).status());
		assertEquals(400, get(RES + "/downloadTemplate/e2e-missing.war").status());
		// The targeted properties file must still be there after every refused request.
		assertTrue(Files.exists(ETC.resolve("gtw-configuration/gtw-resource-manager.properties")));
	}

	@Test
	void loginAnswersASessionOfTheGateway() throws Exception {
		Element base = xml(get(RES + "/AuthenticateService?usr=mario").body());
		Element session = (Element) base.getElementsByTagName("Oggetto").item(0);

		// The session element's Codice has 14 characters and USER is the given user name in upper
		// case.
		assertEquals(14, session.getAttribute("Codice").length());
		assertEquals("MARIO", session.getAttribute("USER"));
		assertEquals("OK", ((Element) base.getElementsByTagName("Esito").item(0)).getAttribute("Stato"));
		try (FakeService asker = new FakeService("E2E-LOGIN")) {
			asker.register();
			// J8_HASH_KEY must equal the SESSIONCODE function's answer, and ProviderTime the
			// TIMESTAMP answer, both asked over the bus.
			assertEquals(value(ask(asker, "FUN", "SESSIONCODE")), session.getAttribute("J8_HASH_KEY"));
			assertEquals(value(ask(asker, "FUN", "TIMESTAMP")), session.getAttribute("ProviderTime"));
		}
		// Passing the session's Codice back as check makes AuthenticateService answer plain OK.
		assertEquals("OK", get(RES + "/AuthenticateService?usr=mario&check=" + session.getAttribute("Codice")).body());
	}

	@Test
	void dashboardShowsTheGatewayStartAndSessionCode() throws Exception {
		try (FakeService asker = new FakeService("E2E-DASH")) {
			asker.register();
			String timestamp = value(ask(asker, "FUN", "TIMESTAMP"));

			Map<String, String> rows = new HashMap<>();
			get(HUB + "/frontend/hub/dashboard").json().getAsJsonArray("rows").forEach(r -> {
				JsonObject cells = r.getAsJsonObject().getAsJsonObject("cells");
				rows.putIfAbsent(cells.getAsJsonObject("£OAVIN").get("value").getAsString(),
						cells.getAsJsonObject("£OAVOV").get("value").getAsString());
			});
			// the hub keeps the first answers it got (the gateway's start): they equal the current
			// ones unless RESOURCE-MANAGER was redeployed since
			String start = rows.get("Start date") + rows.get("Start time");
			// Start date plus Start time must form 14 digits. For equal-length digit strings,
			// compareTo follows numeric order, so the start may not be later than the current
			// TIMESTAMP.
			assertTrue(start.matches("\\d{14}") && start.compareTo(timestamp) <= 0, start);
			// The session code shown is 32 letters or digits.
			assertTrue(rows.get("Session code").matches("[A-Za-z0-9]{32}"), rows.get("Session code"));
		}
	}

	@Test
	void uploadPathAnswersTheResourceManagerUrl() throws Exception {
		try (FakeService asker = new FakeService("E2E-TPL")) {
			asker.register();
			JsonObject path = JsonParser.parseString(value(ask(asker, "FUN", "UPLOADPATHTEMPLATE"))).getAsJsonObject();
			// A one-row table whose single NAME is FILEPATH and whose VALUE ends with the resource
			// manager's API path.
			assertEquals(List.of("FILEPATH"), column(path, "NAME"));
			assertTrue(column(path, "VALUE").get(0).endsWith("/gtw-resource-manager/api/services"));
		}
	}

	@Test
	void fileServiceFunThroughTheBusAnswersAGrid() throws Exception {
		String name = "e2e-" + System.nanoTime() + ".jar";
		// A 1234-byte jar is stored first, so the listing below has a known row; it is deleted in
		// the finally.
		upload(RES + "/uploadTemplate", "file", name, randomBytes(1234));
		try (FakeService adapter = new FakeService("E2E-FUN")) {
			adapter.register();
			// The FUN string asks the listing function for the gtw-plugin-template folder, with
			// the folder path in the 1(...) argument.
			String fun = "F(EXB;JA_00_05;LIS.FIL) 1(;;" + ETC.resolve("gtw-plugin-template") + ")";
			// Sent as a MAP request whose FUN.EXEC key carries the FUN string, JSON-encoded with
			// Gateway's Gson.
			JsonObject answer = ask(adapter, "MAP", Gateway.GSON.toJson(Map.of("FUN.EXEC", fun)));
			assertNotNull(answer);

			Element grid = xml(value(answer));
			assertEquals("UiTelbetix", grid.getTagName());
			assertEquals("NAME", ((Element) grid.getElementsByTagName("Colonna").item(0)).getAttribute("Cod"));
			// The file's row starts with its name, F and its size in bytes, separated by '|'.
			assertTrue(value(answer).contains("<Riga Fld=\"" + name + "|F|1234|"), value(answer));
		} finally {
			get(RES + "/deleteTemplate/" + name);
		}
	}

	@Test
	void funOfAnUnknownComponentAnswersAnErrorFeedback() throws Exception {
		// testFun runs a FUN string directly over REST; an unknown component XYZ answers an XML
		// feedback.
		Element fbk = xml(get(RES + "/testFun?fun=F(XYZ;JA_00_05;LIS.FIL)").body());

		Element message = (Element) fbk.getElementsByTagName("Messaggio").item(0);
		assertEquals("Component XYZ not supported", message.getAttribute("Testo"));
		// The feedback message carries level 80 and names the component it does not support.
		assertEquals("80", message.getAttribute("Livello"));
	}
}
