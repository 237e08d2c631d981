/*
 * Drives the REST resource and the three SOAP endpoints of TelbetixWsService against a stub
 * dispatcher, with no network. The stub records each outgoing message and at once calls
 * service.invoke with a reply that carries the request's correlation id and the current answer
 * text, so every job completes inside sendMessage. The tests check the FUN text of each recorded
 * message, the JSON or XML that reaches the client, and the behaviour with an empty reply or in
 * mocked mode.
 */
package com.telbetix.gateway.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.ws.rest.api.GtwTelbetixWsResource;
import com.telbetix.gateway.ws.rest.service.TelbetixWsService;
import com.telbetix.gateway.ws.soap.TelbetixAttributeValuesServiceImpl;
import com.telbetix.gateway.ws.soap.TelbetixAttributesServiceImpl;
import com.telbetix.gateway.ws.soap.TelbetixListServiceImpl;
import com.telbetix.gateway.ws.utils.ResourceTransformer;
import com.telbetix.gateway.ws.utils.TelbetixTableDTOMessageBodyProvider;
import com.telbetix.service.dto.TelbetixDataStructureDTO;
import com.telbetix.service.dto.table.TelbetixTableDTO;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The web services' rules: the FUN each job sends to AS400-CONNECTOR, and how its answer reaches the client. */
class TelbetixWsTest {

	/**
	 * Default host reply: two columns, Cod and Txt, and one row whose Fld value separates its
	 * cells with '|'.
	 */
	static final String GRID = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><UiTelbetix><Griglia><Colonna Cod=\"Cod\" Txt=\"Code\"/>"
			+ "<Colonna Cod=\"Txt\" Txt=\"Name\"/></Griglia><Righe><Riga Fld=\"C001|Rossi Costruzioni\"/></Righe></UiTelbetix>";

	/** The hub: records the FUNs sent and answers each request with GRID, as AS400-CONNECTOR does. */
	final List<GtwMessage> sent = new ArrayList<>();
	/**
	 * Text placed in each stub reply; a test may set it to null before calling an endpoint.
	 */
	String answer = GRID;
	final TelbetixWsService service = new TelbetixWsService();
	final GtwTelbetixWsResource rest = new GtwTelbetixWsResource();
	final TelbetixListServiceImpl list = new TelbetixListServiceImpl();
	final TelbetixAttributesServiceImpl attributes = new TelbetixAttributesServiceImpl();
	final TelbetixAttributeValuesServiceImpl values = new TelbetixAttributeValuesServiceImpl();

	/**
	 * The declaring class is passed separately because getDeclaredField only finds fields declared
	 * in that exact class; outputDispatcher, for instance, is declared in MicroserviceImpl, not in
	 * TelbetixWsService.
	 */
	static void set(Object target, Class<?> owner, String field, Object value) throws Exception {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	@BeforeEach
	void setUp() throws Exception {
		DispatcherInterface hub = new DispatcherInterface() {
			public boolean registerMicroservice(GtwMicroserviceDef def) { return true; }
			public boolean unregisterMicroservice(GtwMicroserviceDef def) { return true; }
			public GtwMicroserviceDef getMicroserviceDefinition(String uuid) { return null; }
			public boolean sendMessage(GtwMessage message) {
				sent.add(message);
				GtwMessage reply = new GtwMessage();
				reply.setFrom("AS400-CONNECTOR");
				reply.setMessageType(MessageType.RES);
				reply.setCorrelationId(message.getCorrelationId());
				reply.setPayload(new PayloadObject(PayloadType.TXT, answer));
				try {
					// Runs on the caller's thread, before sendMessage returns; a checked failure
					// is rethrown unchecked because sendMessage declares none.
					service.invoke(reply);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return true;
			}
		};
		set(service, MicroserviceImpl.class, "outputDispatcher", hub);
		set(service, TelbetixWsService.class, "service", service);
		// The REST resource and each SOAP endpoint get the same service instance, so all of them
		// share the stub hub.
		for (Object endpoint : Arrays.asList(rest, list, attributes, values)) {
			set(endpoint, endpoint.getClass(), "service", service);
		}
		// postCostruct runs before init, and the definition is marked ready only after init;
		// mocked is "0", so requests go to the hub.
		service.postCostruct();
		GtwMicroserviceDef def = new GtwMicroserviceDef();
		def.setUuid("TELBETIX-WS");
		def.getOtherValues().put("gtwMicroservice.mocked", "0");
		service.init(def);
		def.setReady(true);
	}

	/** The FUN text that a message to AS400-CONNECTOR carries. */
	@SuppressWarnings("unchecked")
	static String fun(GtwMessage message) {
		assertEquals("AS400-CONNECTOR.in", message.getRoutingKey());
		assertEquals(PayloadType.FUN, message.getPayload().getType());
		return ((Map<String, String>) new Gson().fromJson(message.getPayload().getValue(), Map.class)).get("FUN.EXEC");
	}

	static String json(TelbetixDataStructureDTO dto) throws Exception {
		TelbetixTableDTOMessageBodyProvider provider = new TelbetixTableDTOMessageBodyProvider();
		// The DTO must pass the table provider's own type check, and the cast below also requires
		// a TelbetixTableDTO.
		assertTrue(provider.isWriteable(dto.getClass(), TelbetixDataStructureDTO.class, null, MediaType.APPLICATION_JSON_TYPE));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		provider.writeTo((TelbetixTableDTO) dto, dto.getClass(), TelbetixDataStructureDTO.class, null, MediaType.APPLICATION_JSON_TYPE, null, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	void resourceNamesMapToTheHostsObjectClasses() {
		assertEquals("CN;CLI;", ResourceTransformer.decode("customers").getCanonicalForm());
		assertEquals("CN;FOR;", ResourceTransformer.decode("suppliers").getCanonicalForm());
		assertEquals("CN;COL;", ResourceTransformer.decode("colleagues").getCanonicalForm());
		assertEquals("TA;B\u00c2\u00a3U;", ResourceTransformer.decode("users").getCanonicalForm());
		assertEquals("OA;;", ResourceTransformer.decode("attributes").getCanonicalForm());
		// Only the lower-case resource names are known; "Customers" gives the empty form ";;".
		assertEquals(";;", ResourceTransformer.decode("Customers").getCanonicalForm());
	}

	@Test
	void eachJobSendsItsFunToTheConnector() {
		String list = "F(EXB;LOA10_SE;ELK.COM) 1(%s) P(K(%s) RPa(999999)) SS(DV(W))";
		// The FUNs are compared in call order, which holds because the stub answers each message
		// before the next call is made.
		rest.listGET("customers", "rossi");
		// An unknown resource with a null filter gives an empty object class and key, the second
		// entry below.
		rest.listPOST("nothing", null);
		rest.attributesGET("suppliers", "Rat");
		rest.attributeValuesGET("customers", "C001");
		this.list.getColleagues("");
		this.list.getUsers("test");
		attributes.getAttributes("customers", "");
		values.getAttributeValues("suppliers", "F001");
		// Parentheses are removed from caller values: "x) RPa(1" becomes "x RPa1" and "C001)
		// P(K(x)" becomes "C001 PKx", so a value cannot open or close a group of the FUN.
		attributes.getAttributes("customers", "x) RPa(1");
		values.getAttributeValues("customers", "C001) P(K(x)");
		List<String> funs = new ArrayList<>();
		sent.forEach(m -> funs.add(fun(m)));
		assertEquals(Arrays.asList(String.format(list, "CN;CLI;", "rossi"), String.format(list, ";;", ""),
				String.format(list, "OA;CN;FOR", "Rat"), "F(EXB;B\u00c2\u00a3SER_09;OAV.DET) 1(CN;CLI;C001) SS(DV(W))",
				String.format(list, "CN;COL;", ""), String.format(list, "TA;B\u00c2\u00a3U;", "test"),
				String.format(list, "OA;CN;CLI", ""), "F(EXB;B\u00c2\u00a3SER_09;OAV.DET) 1(CN;FOR;F001) SS(DV(W))",
				String.format(list, "OA;CN;CLI", "x RPa1"), "F(EXB;B\u00c2\u00a3SER_09;OAV.DET) 1(CN;CLI;C001 PKx) SS(DV(W))"), funs);
	}

	@Test
	void restAnswersTheHostsRowsAsJsonAndSoapItsXml() throws Exception {
		// The grid's columns become a code-to-title map, and each row's Fld cells are paired with
		// the columns in order: "C001|Rossi Costruzioni" gives Cod C001 and Txt Rossi Costruzioni.
		// The SOAP call returns the host's XML unchanged.
		assertEquals("{\"columns\":{\"Cod\":\"Code\",\"Txt\":\"Name\"},\"rows\":[{\"Cod\":\"C001\",\"Txt\":\"Rossi Costruzioni\"}]}",
				json(rest.listGET("customers", "rossi")));
		assertEquals(GRID, list.getCustomers("rossi"));
	}

	@Test
	void aReplyWithoutAValueIsAskedForOnce() {
		answer = null;
		// With a null answer the call must return null within 10 s, and the single recorded
		// message shows that the request is not sent again.
		assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> list.getCustomers("rossi")));
		assertEquals(1, sent.size());
	}

	@Test
	void mockedModeAnswersTheMockedFileWithoutAskingTheHost() throws Exception {
		// Set after init: the changed flag is expected to act on the next request, so both REST
		// and SOAP answer rows M001 onward from the mocked data and nothing is sent.
		service.getMicroserviceDefinition().getOtherValues().put("gtwMicroservice.mocked", "1");
		String json = json(rest.listGET("suppliers", "x"));
		assertTrue(json.contains("{\"Cod\":\"M001\",\"Txt\":\"Mocked customer one\"},{\"Cod\":\"M002\""), json);
		assertTrue(list.getCustomers("").contains("<Riga Fld=\"M001|Mocked customer one\"/>"));
		assertEquals(0, sent.size());
	}
}
