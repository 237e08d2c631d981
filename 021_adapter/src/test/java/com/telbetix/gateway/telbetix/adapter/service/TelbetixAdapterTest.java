/*
 * Exercises the adapter service against FakeAdapter, which records requests and one-way messages
 * and answers from a table. Helpers turn short inputs into what the hub and the host would reply:
 * registered plug-ins as JSON, and host trees and grids as XML through DataTransformer. Another
 * helper builds a bean container from dynamic proxies. The tests cover internal-service dispatch,
 * cutting host trees and lists to registered plug-ins, K10 requests to plug-ins, and events and
 * notices forwarded as host FUNs.
 */
package com.telbetix.gateway.telbetix.adapter.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.gateway.models.constructors.K10Request;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlUtils;
import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.tree.TelbetixTreeNode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;

import org.junit.jupiter.api.Test;

/**
 * The adapter's rules, with the hub and the services it asks stood in for by {@link FakeAdapter}.
 */
class TelbetixAdapterTest {

	final DataTransformer transformer = new DataTransformer();
	/**
	 * JUnit creates a new test instance per method by default, so answers, requests and sent start
	 * empty in each test.
	 */
	final FakeAdapter adapter = new FakeAdapter();
	final Gson gson = new Gson();

	static FUN fun(String text) {
		return new FUNParser().parse(text);
	}

	TelbetixAdapterFunJA51 ja51() throws Exception {
		TelbetixAdapterFunJA51 ja51 = new TelbetixAdapterFunJA51();
		ja51.xmlUtils = new XmlUtils();
		// Sets the fields the container would inject; every ja51 built here shares this test's
		// adapter.
		FakeAdapter.inject(ja51, "service", adapter);
		return FakeAdapter.inject(ja51, "funUtils", new TelbetixAdapterFunUtils());
	}

	/** The hub's answer to A37.LIST: the plug-ins registered. */
	String registered(String... uuids) {
		return gson.toJson(plugins(uuids));
	}

	static Map<String, GtwMicroserviceDef> plugins(String... uuids) {
		// Keyed by uuid, with each entry flagged as an A37 plug-in; with no uuids the map is
		// empty, as used for the A38 list below.
		Map<String, GtwMicroserviceDef> plugins = new HashMap<String, GtwMicroserviceDef>();
		for (String uuid : uuids) {
			GtwMicroserviceDef def = new GtwMicroserviceDef();
			def.setUuid(uuid);
			def.setA37Plugin(true);
			plugins.put(uuid, def);
		}
		return plugins;
	}

	/** The host's tree of the objects "code" or "parent>code". */
	String hostTree(String... codes) {
		TelbetixTreeNode root = new TelbetixTreeNode();
		Map<String, TelbetixTreeNode> nodes = new HashMap<String, TelbetixTreeNode>();
		for (String code : codes) {
			// A parent is looked up by its last code, so "NET1>NET1.MULTI" needs NET1 listed
			// earlier, or the add below meets a null parent.
			String[] path = code.split(">");
			TelbetixTreeNode node = new TelbetixTreeNode();
			node.setUserObject(new TelbetixObject("SE", "", path[path.length - 1]));
			(path.length > 1 ? nodes.get(path[0]) : root).getChildren().add(node);
			nodes.put(path[path.length - 1], node);
		}
		return transformer.TelbetixTreeToXML(root, fun("F(TRE;LOA07_SE;LIS.EXP)"));
	}

	static List<String> codes(TelbetixTreeNode tree) {
		List<String> codes = new ArrayList<String>();
		for (TelbetixTreeNode node : tree.getChildren()) {
			codes.add(node.getUserObject().getCodice());
		}
		return codes;
	}

	String grid(TelbetixTable table) {
		return transformer.TelbetixTableToXml(table, fun("F(EXB;JA_00_51;SND.OUT)"));
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
		// hashCode and equals answer by identity, so each proxy can be a HashSet element or a
		// HashMap key; every other call goes to answer with the method name and arguments.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getName().equals("hashCode") ? System.identityHashCode(p)
						: m.getName().equals("equals") ? p == a[0] : answer.apply(m.getName(), a));
	}

	/** A container holding the given objects as beans. */
	static BeanManager beanManager(Object... objects) {
		Set<Bean<?>> beans = new LinkedHashSet<Bean<?>>();
		Map<Object, Object> instances = new HashMap<Object, Object>();
		for (Object object : objects) {
			// The bean reports only its object's class; every other Bean method returns null.
			Bean<?> bean = proxy(Bean.class, (m, a) -> m.equals("getBeanClass") ? object.getClass() : null);
			beans.add(bean);
			instances.put(bean, object);
		}
		// getBeans returns all beans whatever type or qualifiers are asked for, getReference finds
		// the object by its bean, and the creational context's release does nothing.
		return proxy(BeanManager.class, (m, a) -> m.equals("getBeans") ? beans
				: m.equals("getReference") ? instances.get(a[0])
						: m.equals("createCreationalContext") ? proxy(CreationalContext.class, (n, b) -> null) : null);
	}

	@Test
	void internalServiceAnswersItsFunctionAsXmlAndAnUnknownServiceOrFunctionTheEmptyDocument() throws Exception {
		TelbetixAdapterFunManager manager = new TelbetixAdapterFunManager();
		manager.xmlUtils = new XmlUtils();
		manager.transformer = transformer;
		// The manager picks the bean for JA_00_51 by scanning these beans for a matching service
		// annotation.
		manager.beanManager = beanManager(new XmlUtils(), ja51());
		String empty = new XmlUtils().getXmlNull("ISO-8859-1");

		String xml = manager.manageInternalService(adapter, fun("F(EXB;JA_00_51;FMK.INI) 1(;;)"), "TELBETIX-ADAPTER");
		assertTrue(xml.contains("Funzione=\"F(EXB;JA_00_51;FMK.INI) 1(;;)\""), xml);
		assertTrue(xml.contains("<Riga Fld=\"*OK|Inizializzazione interfaccia col campo effettuata\"/>"), xml);
		// A known service with an unknown method, and then an unknown service code, both give the
		// empty document.
		assertEquals(empty, manager.manageInternalService(adapter, fun("F(EXB;JA_00_51;XXX.YYY)"), "TELBETIX-ADAPTER"));
		assertEquals(empty, manager.manageInternalService(adapter, fun("F(EXB;JA_00_99;FMK.INI)"), "TELBETIX-ADAPTER"));
	}

	@Test
	void treesAndListsOfTheHostAreCutToTheRegisteredPlugins() throws Exception {
		// Hub answers are keyed by routing key and payload, so only the A37.LIST request gets this
		// map.
		adapter.answers.put("HUB.in|A37.LIST", registered("A37-NET1.MULTI", "A37-NET3.X"));
		adapter.answers.put("AS400-CONNECTOR.in", hostTree("NET1", "NET2", "NET3"));
		// The host offers NET1, NET2 and NET3. The registered uuids A37-NET1.MULTI and A37-NET3.X
		// keep NET1 and NET3, and NET2, which has no plug-in, is dropped.
		assertEquals(Arrays.asList("NET1", "NET3"), codes(ja51().pluginActiveTree(fun("F(EXB;JA_00_51;NTW.TRE)"))));

		adapter.answers.put("AS400-CONNECTOR.in", hostTree("NET1", "NET1>NET1.MULTI", "NET1>NET1.SOCKET"));
		// Under NET1 only NET1.MULTI is registered, so NET1.SOCKET is cut while the parent NET1
		// stays; the A38 list is empty.
		String list = new TelbetixAdapterFunUtils().getXmlFunFromAS(adapter, "F(XML;LOA07_SE;LIS.EXP) 1(SE;GRU.A37;NET1)",
				plugins("A37-NET1.MULTI"), plugins());
		assertTrue(list.contains("Codice=\"NET1.MULTI\""), list);
		assertFalse(list.contains("NET1.SOCKET"), list);
		assertTrue(list.contains("Codice=\"NET1\""), list);
	}

	@Test
	void k10ToAMissingPluginAnswersAnErrorAndToAPluginItsValues() throws Exception {
		// No answer is set for NET1.NONE, so FakeAdapter's request returns null and the grid
		// carries the error row.
		String missing = grid(ja51().send(fun("F(EXB;JA_00_51;SND.OUT) 1(;;) 2(;;) 3(;;NET1.NONE) INPUT(MSGOUT(Item(I1)))")));
		assertTrue(missing.contains("<Riga Fld=\"*ERROR|Response null\"/>"), missing);

		adapter.answers.put("A37-NET1.MULTI.in", "{\"Weight\":\"1.5\"}");
		// The Note value sits in a free-text span, so its ) does not end the list and it reaches
		// the plug-in as x).
		String answered = grid(ja51().send(fun("F(EXB;JA_00_51;SND.OUT) 1(;;) 2(;;) 3(;;NET1.MULTI) INPUT(MSGOUT(Item(I1) Note(_$_STXT_$_x)_$_ETXT_$_)))")));
		assertTrue(answered.contains("<Riga Fld=\"Weight|1.5\"/>"), answered);
		// requests keeps both sends in order, and the K10 to NET1.MULTI is read from the second
		// entry.
		K10Request k10 = gson.fromJson(adapter.requests.get(1).getPayload().getValue(), K10Request.class);
		assertEquals("NET1.MULTI", k10.getSubId());
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("Item", "I1");
		data.put("Note", "x)");
		// Map equality ignores order, so the LinkedHashMap checks keys and values but not their
		// sequence.
		assertEquals(data, k10.getData());
	}

	@Test
	void eventsAndNoticesGoToTheDispatcherAsHostFuns() throws Exception {
		// This answer becomes the provider in 5(V3;LSE;GTW) of both FUNs.
		adapter.answers.put("HUB.in|PROVIDER.NAME", "GTW");
		FakeAdapter.inject(adapter, "funJAUtils", new TelbetixAdapterFunUtils());
		GtwMessage event = new GtwMessage();
		// The parentheses in a(b) put the event's value inside free-text markers in the FUN.
		event.setPayload(new PayloadObject(PayloadType.EVT,
				"{\"sourceSubId\":\"NET1.MULTI.S1\",\"timestamp\":1700000000000,\"dataTable\":{\"Item\":\"a(b)\"}}"));
		GtwMessage notice = new GtwMessage();
		notice.setPayload(new PayloadObject(PayloadType.NOT, "{\"sourceSubId\":\"NET1.MULTI.S1\",\"timestamp\":1700000000000,"
				+ "\"level\":\"W\",\"code\":\"42\",\"dataTable\":{\"Item\":\"1\"}}"));

		// Events and notices get no response; their FUNs land in FakeAdapter's sent list.
		assertNull(adapter.manageInvokeRequest(event));
		assertNull(adapter.manageInvokeRequest(notice));

		List<String> funs = new ArrayList<String>();
		for (GtwMessage sent : adapter.sent) {
			assertEquals("A37-TELBETIX-DISPATCHER.in", sent.getRoutingKey());
			assertEquals(PayloadType.FUN, sent.getPayload().getType());
			funs.add(gson.fromJson(sent.getPayload().getValue(), Map.class).get("FUN.EXEC").toString());
		}
		// The event fills six placeholders, with the timestamp in 4(...) and quality 0 in 6(...).
		// The notice gives five, so buildFunction drops 6(...), and its level, code and data
		// become TYP(W) COD(42) DAT(Item(1)).
		assertEquals(Arrays.asList(
				"F(EXB;LOA37_SE;SND.MSG) 1(SE;SUB.A37;NET1.MULTI.S1) 4(I3;1;1700000000000) 5(V3;LSE;GTW) 6(NP;;0) "
						+ "INPUT(MSG(Item(_$_STXT_$_a(b)_$_ETXT_$_)))",
				"F(EXB;LOA37_SE;SND.MSG) 1(SE;SUB.A37;NET1.MULTI.S1) 4(I3;1;1700000000000) 5(V3;LSE;GTW) "
						+ "INPUT(MSG(TYP(W) COD(42) DAT(Item(1))))"),
				funs);
	}
}
