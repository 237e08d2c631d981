/*
 * Starts a shell script that serves a serial port at target/ttyCALIPER, configures the plug-in on
 * that port, and writes a reading into the script's input. It then checks two things: that the
 * plug-in turns the reading into an event for its only sub, and that a *READ request gets the same
 * text back. The listener feeds a blocking queue, so the test thread can wait with a timeout.
 */
package com.telbetix.iotspi.mitutotyo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;

import com.telbetix.gateway.models.iotpsi.IotspiSubImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The caliper plug-in on its serial port: the caliper stand-in (stubs/caliper/caliper.sh, a socat
 * pseudo-terminal) sends a reading in the caliper's frame (14 characters with the CR).
 */
class CalibroManagerPluginTest {

	@Test
	void aFrameWithSignAndDecimalsBecomesAnEventOfTheFirstSubAndIsTheReadingAnswered() throws Exception {
		File port = new File("target/ttyCALIPER").getAbsoluteFile();
		// inheritIO sends the script's output and errors to the test console, and the later
		// redirectInput replaces only stdin with a pipe the test writes readings into.
		Process caliper = new ProcessBuilder("bash", "../stubs/caliper/caliper.sh", port.getPath()).inheritIO()
				.redirectInput(ProcessBuilder.Redirect.PIPE).start();
		CalibroManagerPlugin plugin = new CalibroManagerPlugin();
		try {
			// Waits at most 100 × 100 ms = 10 s for the script to create the port file; if it
			// never appears, init below runs anyway.
			for (int i = 0; i < 100 && !port.exists(); i++) {
				Thread.sleep(100);
			}
			IoTConnectorConf conf = new IoTConnectorConf();
			// Key and value alternate and are read two at a time by the loop below; LungStr 14 is
			// the frame length, 13 characters plus CR.
			String[] settings = { "Porta", port.getPath(), "Baud", "9600", "DataBit", "8", "BitStop", "1", "Parity", "0",
					"FlowControl", "0", "TipoLettura", "Continua", "Comando", "1", "Delay", "0", "PosDec", "0", "LungStr", "14" };
			for (int i = 0; i < settings.length; i += 2) {
				conf.addData(settings[i], settings[i + 1]);
			}
			IotspiSubImpl sub = new IotspiSubImpl();
			sub.setId("NET1.CALIPER.READER");
			conf.addSub(sub);
			BlockingQueue<SPIIoTEventInterface> events = new LinkedBlockingQueue<>();
			plugin.addEventListener(event -> {
				events.add(event);
				return "";
			});
			assertTrue(plugin.init(null, conf));

			caliper.getOutputStream().write("-12.345\n".getBytes(StandardCharsets.US_ASCII));
			caliper.getOutputStream().flush();
			SPIIoTEventInterface event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull(event);
			assertEquals("NET1.CALIPER.READER", event.getSourceSubId());
			// The expected text "01A-00012.345" has 13 characters, the frame without its CR.
			assertEquals("01A-00012.345", event.getDataTable().get("CalibroText"));
			IoTConnectorInput read = new IoTConnectorInput();
			read.addData("STRINGA", "*READ");
			// The *READ command is answered in STRINGAOUT with the last reading, the same text the
			// event carried.
			assertEquals("01A-00012.345", plugin.invoke(read).getData("STRINGAOUT"));
		} finally {
			// The plug-in is unplugged first, then the script's input is closed; waitFor is
			// bounded at 10 s so the test does not hang if the script keeps running.
			plugin.unplug();
			caliper.getOutputStream().close();
			caliper.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
