/*
 * End-to-end checks of the web service's list answers, called both as REST paths under
 * /api/services/list and as SOAP operations over HTTP, and compared with fixed host data. A
 * @BeforeAll step polls the hub's getConfig for both service uuids until each reports ready, so
 * every test expects a registered, ready pair. REST answers are read column by column from their
 * rows array, and SOAP answers by the text of the first return element. The mocked-mode test
 * changes a shared configuration value, restores it in finally and waits until the hub shows the
 * restored value, so the other tests see host data again.
 */
package com.telbetix.gateway.e2e;

import static com.telbetix.gateway.e2e.Gateway.BASE;
import static com.telbetix.gateway.e2e.Gateway.HUB;
import static com.telbetix.gateway.e2e.Gateway.get;
import static com.telbetix.gateway.e2e.Gateway.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.telbetix.gateway.e2e.Gateway.Answer;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TELBETIX-WS answers its REST and SOAP lists from the host stand-in's data (stubs/host/host-data.txt)
 * through the hub and AS400-CONNECTOR.
 */
class TelbetixWsTest {

	static final String WS = BASE + "/gtw-telbetix-ws";
	static final String REST = WS + "/api/services/list";
	/**
	 * One client is reused by every SOAP call in the class.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void servicesReady() throws InterruptedException {
		for (String uuid : new String[] {"TELBETIX-WS", "AS400-CONNECTOR"}) {
			// There are up to 90 one-second polls per uuid, and the loop stops early once the uuid
			// is ready. If the limit passes, the tests still run and fail on their own assertions.
			for (int i = 0; i < 90 && !ready(uuid); i++) {
				Thread.sleep(1000);
			}
		}
	}

	static boolean ready(String uuid) {
		Answer def = get(HUB + "/getConfig/" + uuid);
		// The order of the checks matters: json() is parsed only after a 200 status and a body
		// that starts like a JSON object, and ready is read only when it is present. A service
		// that is not yet registered therefore gives false instead of an exception.
		return def.status() == 200 && def.body().startsWith("{") && def.json().has("ready") && def.json().get("ready").getAsBoolean();
	}

	/** The value of one column in each row of a REST answer. */
	static List<String> column(Answer answer, String code) {
		// The status is checked first, with the body as the failure message, so an error page
		// fails here rather than as a JSON parse error.
		assertEquals(200, answer.status(), answer.body());
		List<String> values = new ArrayList<>();
		// Each row object must hold the code as a member, or this throws a NullPointerException.
		// The list keeps the order of the rows array, which matters because the tests compare it
		// with List.equals.
		answer.json().getAsJsonArray("rows").forEach(r -> values.add(r.getAsJsonObject().get(code).getAsString()));
		return values;
	}

	/** The string a SOAP (RPC) operation of a service answers; args go as arg0, arg1, ... */
	static String soap(String service, String operation, String... args) throws Exception {
		// The body is an RPC-style envelope: the operation element in the service namespace, with
		// positional children. For example, soap("attributes", "getAttributes", "suppliers", "")
		// sends <arg0>suppliers</arg0><arg1></arg1>. Arguments are appended unescaped, so they
		// must hold no XML markup.
		StringBuilder body = new StringBuilder("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:"
				+ operation + " xmlns:ns=\"http://soap.ws.gateway.telbetix.com/\">");
		for (int i = 0; i < args.length; i++) {
			body.append("<arg").append(i).append('>').append(args[i]).append("</arg").append(i).append('>');
		}
		body.append("</ns:").append(operation).append("></S:Body></S:Envelope>");
		// An empty quoted SOAPAction header goes with the text/xml type. The body is read as bytes
		// so that the XML parser takes the encoding from the document itself.
		HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(URI.create(WS + "/" + service))
				.header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", "\"\"")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
		// getTextContent unescapes entities, so the caller gets the host's XML as plain markup and
		// can search it for Riga elements.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(response.body()))
				.getElementsByTagName("return").item(0).getTextContent();
	}

	@Test
	void restListOfCustomersAnswersTheMatchingOnes() {
		assertEquals(List.of("C002"), column(get(REST + "/customers?filter=bianchi"), "Cod"));
		// An empty POST with no filter lists every customer, in host order.
		assertEquals(List.of("C001", "C002", "C003"), column(post(REST + "/customers", ""), "Cod"));
		assertEquals("Rossi Costruzioni", get(REST + "/customers?filter=rossi").json().getAsJsonArray("rows").get(0)
				.getAsJsonObject().get("Txt").getAsString());
	}

	@Test
	void restListsOfSuppliersColleaguesAndUsers() {
		assertEquals(List.of("F001", "F002"), column(get(REST + "/suppliers"), "Cod"));
		assertEquals(List.of("K001"), column(post(REST + "/colleagues?filter=anna", ""), "Cod"));
		assertEquals(List.of("TESTER"), column(get(REST + "/users?filter=test"), "Cod"));
	}

	@Test
	void restAttributesOfAResource() {
		assertEquals(List.of("CAT", "ZONE"), column(get(REST + "/attributes/customers"), "Cod"));
		assertEquals(List.of("ZONE"), column(post(REST + "/attributes/customers?filter=zone", ""), "Cod"));
	}

	@Test
	void restAttributeValuesOfAnObject() {
		assertEquals(List.of("Building", "North"), column(get(REST + "/attributevalues/customers?code=C001"), "Value"));
		assertEquals(List.of("Mechanics", "East"), column(post(REST + "/attributevalues/customers?code=C002", ""), "Value"));
	}

	@Test
	void unknownResourceAnswersAnEmptyStructure() {
		// An unknown resource still answers with a JSON object that holds an empty rows array and
		// an empty columns object.
		JsonObject empty = get(REST + "/planets").json();
		assertEquals(0, empty.getAsJsonArray("rows").size(), empty.toString());
		assertEquals(0, empty.getAsJsonObject("columns").size(), empty.toString());
	}

	@Test
	void soapListsAnswerTheHostsXml() throws Exception {
		String customers = soap("list", "getCustomers", "rossi");
		// The filter rossi keeps only C001, so C002 must not appear anywhere in the answer.
		assertTrue(customers.contains("<Riga Fld=\"C001|Rossi Costruzioni\"/>") && !customers.contains("C002"), customers);
		assertTrue(soap("list", "getSuppliers", "").contains("<Riga Fld=\"F002|Trasporti Sud\"/>"));
		assertTrue(soap("list", "getColleagues", "marco").contains("<Riga Fld=\"K002|Marco Gialli\"/>"));
		assertTrue(soap("list", "getUsers", "").contains("<Riga Fld=\"GTWUSER|Gateway user\"/>"));
		// The ?wsdl query returns the service description, which must declare the getCustomers
		// operation.
		assertTrue(get(WS + "/list?wsdl").body().contains("name=\"getCustomers\""));
	}

	@Test
	void soapAttributesAnswerTheHostsXml() throws Exception {
		// The first argument is the resource and the second is an empty filter.
		String attributes = soap("attributes", "getAttributes", "suppliers", "");
		assertTrue(attributes.contains("<Riga Fld=\"RATING|Supplier rating\"/>"), attributes);
	}

	@Test
	void soapAttributeValuesAnswerTheHostsXml() throws Exception {
		String values = soap("attributevalues", "getAttributeValues", "customers", "C001");
		assertTrue(values.contains("<Riga Fld=\"CAT|Category|Building\"/>"), values);
	}

	@Test
	void mockedModeAnswersTheMockedFile() throws Exception {
		try {
			// This sets mocked to 1 through the service's own config endpoint. From here on the
			// rossi filter returns M001 and M002, and even getUsers answers a mocked customer row.
			assertEquals(200, Gateway.setConfig(WS + "/api/services", "TELBETIX-WS", "gtwMicroservice.mocked", "1").status());
			assertEquals(List.of("M001", "M002"), column(get(REST + "/customers?filter=rossi"), "Cod"));
			assertTrue(soap("list", "getUsers", "").contains("<Riga Fld=\"M001|Mocked customer one\"/>"));
		} finally {
			// The restore runs in finally so that a failed assertion does not leave the other
			// tests on mocked data. The loop below then polls up to 40 times, every half second,
			// until the hub's copy of the config shows mocked 0.
			Gateway.setConfig(WS + "/api/services", "TELBETIX-WS", "gtwMicroservice.mocked", "0");
			// registered again with mocked=0, the service asks the host anew
			for (int i = 0; i < 40 && !get(HUB + "/getConfig/TELBETIX-WS").body().contains("\"gtwMicroservice.mocked\":\"0\""); i++) {
				Thread.sleep(500);
			}
		}
		// This runs after the restore: host data is back, so rossi again gives only C001.
		assertEquals(List.of("C001"), column(get(REST + "/customers?filter=rossi"), "Cod"));
	}
}
