/*
 * Each test gets a plug-in wired to a ServerSocket owned by the test: PortaOut names that socket's
 * port, and PortaIn names a free port the plug-in listens on. Events from every listener go into
 * one shared queue, which the tests poll with a 10 s timeout. One test writes to PortaIn, one
 * invokes a command and accepts it on the peer, and one builds a second plug-in with a response
 * terminator on a port of its own. After each test the first plug-in is unplugged and the peer
 * closed.
 */
package com.telbetix.iotspi.socketPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;

import com.telbetix.gateway.models.iotpsi.IotspiSubImpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The TCP socket plug-in (not persistent: it listens on PortaIn and sends commands to PortaOut) with
 * a TCP peer of the test's own.
 */
class SocketManagerPluginTest {

	final SocketManagerPlugin plugin = new SocketManagerPlugin();
	final BlockingQueue<SPIIoTEventInterface> events = new LinkedBlockingQueue<>();
	ServerSocket peer;
	int portIn;

	@BeforeEach
	void start() throws Exception {
		// The peer must be bound before conf() runs, because conf() reads its port for PortaOut.
		peer = new ServerSocket(0);
		// freePort closes its socket before returning, so the plug-in can bind the same number.
		portIn = freePort();
		IoTConnectorConf conf = conf(portIn);
		// With CRLF, a command "READ" goes out as the 6 bytes "READ\r\n" checked below.
		conf.addData("Terminator", "CRLF");
		init(plugin, conf);
	}

	static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	IoTConnectorConf conf(int listenPort) {
		IoTConnectorConf conf = new IoTConnectorConf();
		conf.addData("Type", "TCP");
		conf.addData("Indirizzo", "localhost");
		conf.addData("PortaOut", Integer.toString(peer.getLocalPort()));
		conf.addData("PortaIn", Integer.toString(listenPort));
		conf.addData("Timeout", "3000");
		IotspiSubImpl sub = new IotspiSubImpl();
		sub.setId("NET1.SOCKET.READER");
		conf.addSub(sub);
		return conf;
	}

	void init(SocketManagerPlugin target, IoTConnectorConf conf) {
		// Every init adds a listener, so both plug-ins in the last test feed the same queue.
		target.addEventListener(event -> {
			events.add(event);
			return "";
		});
		assertTrue(target.init(null, conf));
	}

	static Socket connect(int port) throws Exception {
		// Retries for up to 50 × 100 ms = 5 s while the plug-in's server is not yet accepting; the
		// final attempt lets its ConnectException reach the test.
		for (int i = 0; i < 50; i++) {
			try {
				return new Socket("localhost", port);
			} catch (java.net.ConnectException e) {
				Thread.sleep(100);
			}
		}
		return new Socket("localhost", port);
	}

	@AfterEach
	void stop() throws Exception {
		plugin.unplug();
		peer.close();
	}

	@Test
	void bytesReadFromThePeerBecomeAnEventOfTheSub() throws Exception {
		try (Socket s = connect(portIn)) {
			s.getOutputStream().write("W=12.5".getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().flush();
			SPIIoTEventInterface event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull(event);
			assertEquals("NET1.SOCKET.READER", event.getSourceSubId());
			assertEquals("W=12.5", event.getDataTable().get("RESPONSE"));
		}
	}

	@Test
	void aCommandIsSentToThePeerWithItsTerminator() throws Exception {
		IoTConnectorInput input = new IoTConnectorInput();
		input.addData("CMD", "READ");
		// The peer accepts only after invoke has returned "*Ok", so the plug-in's connection waits
		// in the listen backlog until then.
		assertEquals("*Ok", plugin.invoke(input).getData("RESPONSE"));
		try (Socket s = peer.accept()) {
			InputStream in = s.getInputStream();
			byte[] buffer = new byte[6];
			int n = 0;
			// A single read may return fewer bytes, so the loop reads until 6 bytes have arrived
			// or the stream ends.
			for (int r; n < 6 && (r = in.read(buffer, n, 6 - n)) > 0;) {
				n += r;
			}
			assertEquals("READ\r\n", new String(buffer, 0, n, StandardCharsets.UTF_8));
		}
	}

	@Test
	void aReadEndsWhenThePeerClosesBeforeTheResponseTerminatorAndUnplugStopsTheServer() throws Exception {
		SocketManagerPlugin other = new SocketManagerPlugin();
		int port = freePort();
		IoTConnectorConf conf = conf(port);
		conf.addData("ResponseTerminator", "CRLF");
		init(other, conf);
		// The socket closes right after the write, with no CRLF, so the stream ends before the
		// response terminator arrives; the event must still carry "W=12.5".
		try (Socket s = connect(port)) {
			s.getOutputStream().write("W=12.5".getBytes(StandardCharsets.UTF_8));
		}
		SPIIoTEventInterface event = events.poll(10, TimeUnit.SECONDS);
		assertNotNull(event);
		assertEquals("W=12.5", event.getDataTable().get("RESPONSE"));
		// stop() unplugs only the first plug-in, so this one is unplugged here and must report
		// true.
		assertTrue(other.unplug());
	}
}
