/*
 * Checks KepwarePlugin's mapping between a sub's variable names and server tags, taken from the
 * conf rows where Name is the variable and Value is the tag. The first test pushes a tag packet
 * through fireKepEvent and collects the events the plug-in gives its listener. The second starts a
 * local HTTP tag server on a free port, points PortaOut at it, and writes and reads through
 * invoke. Both tests build the connector conf the same way, with an address and one sub,
 * NET1.KEP.S1.
 */
package com.telbetix.iotspi.kepwareplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;

import com.sun.net.httpserver.HttpServer;
import com.telbetix.gateway.models.iotpsi.IotspiSubConfImpl;
import com.telbetix.gateway.models.iotpsi.IotspiSubImpl;
import com.telbetix.iotspi.kepman.listener.KepManEvent;
import com.telbetix.stubs.host.KepwareGateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A sub's variables and their Kepware tags come from its conf rows (Name, Value = tag).
 */
class KepwarePluginTest {

	/**
	 * A conf row in the shape the plug-in reads: the variable name under Name and the tag under
	 * Value.
	 */
	static Hashtable<String, String> row(String name, String tag) {
		Hashtable<String, String> row = new Hashtable<>();
		row.put("Name", name);
		row.put("Value", tag);
		return row;
	}

	/**
	 * A pushed tag entry with quality 1 and a fixed timestamp, which the resulting event reports
	 * as its timestamp.
	 */
	static HashMap<String, String> value(String value) {
		HashMap<String, String> pushed = new HashMap<>();
		pushed.put("value", value);
		pushed.put("quality", "1");
		pushed.put("timestamp", "1700000000000");
		return pushed;
	}

	@Test
	void aPushedTagBecomesAnEventOfItsSubUnderItsVariableNameAndUnknownNamesAreRefused() {
		IotspiSubConfImpl subConf = new IotspiSubConfImpl();
		subConf.setConfTable(new ArrayList<>(Collections.singletonList(row("Weight", "Line1.Scale.W"))));
		IotspiSubImpl sub = new IotspiSubImpl();
		sub.setId("NET1.KEP.S1");
		sub.setSubConf(subConf);
		IoTConnectorConf conf = new IoTConnectorConf();
		conf.addData("Indirizzo", "localhost");
		conf.addSub(sub);
		KepwarePlugin plugin = new KepwarePlugin();
		List<SPIIoTEventInterface> events = new ArrayList<>();
		// The listener collects every event, and its return value plays no part in the checks.
		plugin.addEventListener(event -> {
			events.add(event);
			return "";
		});
		// init is called with a null first argument, and no PortaOut is set for this test.
		assertTrue(plugin.init(null, conf));

		HashMap<String, HashMap<String, String>> packet = new HashMap<>();
		packet.put("Line1.Scale.W", value("12.5"));
		packet.put("Other.Tag", value("1"));
		// Only Line1.Scale.W is mapped, so Other.Tag is dropped. Exactly one event comes out,
		// under the variable name Weight, with the pushed value and timestamp.
		plugin.fireKepEvent(new KepManEvent(packet));
		assertEquals(1, events.size());
		assertEquals("NET1.KEP.S1", events.get(0).getSourceSubId());
		assertEquals("12.5", events.get(0).getDataTable().get("Weight"));
		assertEquals(Long.valueOf(1700000000000L), events.get(0).getTimestamp());

		IoTConnectorInput input = new IoTConnectorInput();
		input.setSubId("NET1.KEP.S1");
		input.addData("Height", "*READ");
		// Height is not a variable of the sub, so invoke answers with an *Error entry.
		assertEquals("Nome non valido", plugin.invoke(input).getData("*Error"));
	}

	@Test
	void k10WritesAndReadsGoToTheSubsTagsOnTheServerAndAreAnsweredUnderTheVariableNames() throws Exception {
		// Port 0 lets the system choose a free port, and the server starts with Count set to 7.
		HttpServer kepware = KepwareGateway.start(0, "Line1.Scale.Count=7");
		try {
			IotspiSubConfImpl subConf = new IotspiSubConfImpl();
			subConf.setConfTable(new ArrayList<>(List.of(row("Weight", "Line1.Scale.W"), row("Count", "Line1.Scale.Count"))));
			IotspiSubImpl sub = new IotspiSubImpl();
			sub.setId("NET1.KEP.S1");
			sub.setSubConf(subConf);
			IoTConnectorConf conf = new IoTConnectorConf();
			conf.addData("Indirizzo", "localhost");
			conf.addData("PortaOut", String.valueOf(kepware.getAddress().getPort()));
			conf.addSub(sub);
			KepwarePlugin plugin = new KepwarePlugin();
			assertTrue(plugin.init(null, conf));

			IoTConnectorInput input = new IoTConnectorInput();
			input.setSubId("NET1.KEP.S1");
			input.addData("Weight", "12.5");
			input.addData("Count", "*READ");
			// One invoke can mix a write and a read: the written Weight answers true, and the read
			// Count answers the server's 7.
			IoTConnectorResponse answer = plugin.invoke(input);
			assertEquals("true", answer.getData("Weight"));
			assertEquals("7", answer.getData("Count"));

			input = new IoTConnectorInput();
			input.setSubId("NET1.KEP.S1");
			input.addData("Weight", "*READ");
			// A later read of Weight returns the value just written.
			assertEquals("12.5", plugin.invoke(input).getData("Weight"));

			// Once the server is stopped, a write answers with an *Error entry. The finally block
			// stops it as well, which covers an assertion failing earlier.
			kepware.stop(0);
			input = new IoTConnectorInput();
			input.setSubId("NET1.KEP.S1");
			input.addData("Weight", "13");
			assertNotNull(plugin.invoke(input).getData("*Error"));
		} finally {
			kepware.stop(0);
		}
	}
}
