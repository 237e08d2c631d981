/*
 * Tests the dispatcher event service and two of its REST resources, using a host object that
 * records FUN strings and a hub that records sent messages. Events must become SND.MSG FUNs and
 * notices SND.ERR FUNs. An empty host answer makes the service send the message out again through
 * the hub without counting it. Counter "1" resets on read while "0" does not. The events resource
 * queues events and notices but answers 503 to any other payload.
 */
package com.telbetix.gateway.a37.telbetix.dispatcher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.google.gson.Gson;
import com.telbetix.gateway.a37.telbetix.dispatcher.api.GtwA37TelbetixDispatcherEventResource;
import com.telbetix.gateway.a37.telbetix.dispatcher.api.GtwA37TelbetixDispatcherResource;
import com.telbetix.gateway.a37.telbetix.dispatcher.connector.A37Connector;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class A37TelbetixDispatcherEventServiceTest {

	/** The host: records the FUNs and answers them with {@link #answer} after 5 ms. */
	static class Host implements A37Connector {
		final LinkedBlockingQueue<String> funs = new LinkedBlockingQueue<>();
		/**
		 * Volatile because dispatcher threads call invoke while the test thread may change the
		 * answer.
		 */
		volatile String answer = "<UiSmeup/>";

		public String invoke(String fun) {
			funs.add(fun);
			try {
				// The 5 ms pause gives each host call a measurable duration, which the host-time
				// counter check relies on.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the calling thread still sees the interruption.
				Thread.currentThread().interrupt();
			}
			return answer;
		}
	}

	/** The hub: records what the service sends. */
	static class Hub implements DispatcherInterface {
		final List<GtwMessage> sent = new CopyOnWriteArrayList<>();

		/**
		 * Only sendMessage records anything; registration succeeds, and the lookup at 1166 returns
		 * null.
		 */
		public boolean registerMicroservice(GtwMicroserviceDef def) { return true; }
		public boolean unregisterMicroservice(GtwMicroserviceDef def) { return true; }
		public GtwMicroserviceDef getMicroserviceDefinition(String uuid) { return null; }
		public boolean sendMessage(GtwMessage message) { sent.add(message); return true; }
	}

	final Host host = new Host();
	final Hub hub = new Hub();
	/**
	 * The instance initializer points the inherited outputDispatcher at the recording hub, so
	 * anything the service re-sends lands in hub.sent.
	 */
	final A37TelbetixDispatcherEventService evtService = new A37TelbetixDispatcherEventService() {
		{
			outputDispatcher = hub;
		}
	};

	@BeforeEach
	void setUp() {
		A37TelbetixDispatcherService service = new A37TelbetixDispatcherService() {
			@Override
			public String getProviderName() {
				return "TBXGTW";
			}
		};
		GtwMicroserviceDef def = new GtwMicroserviceDef();
		def.setUuid("A37-TELBETIX-DISPATCHER");
		def.getOtherValues().put("gtwMicroservice.mocked", "0");
		evtService.init(def);
		evtService.as400 = host;
		evtService.setService(service);
		// Both counters are cleared so each test starts from zero consumed events and zero host
		// time.
		evtService.clearConsumed();
		evtService.clearAs400Time();
	}

	static GtwMessage message(PayloadType type, Object value) {
		GtwMessage msg = new GtwMessage();
		msg.setFrom("PLC");
		msg.setRoutingKey("PLC.a37");
		msg.setTimestamp(Long.valueOf(System.currentTimeMillis()));
		// Events and notices travel as Gson JSON; the TXT case passes a plain string, which Gson
		// turns into a quoted JSON string.
		msg.setPayload(new PayloadObject(type, new Gson().toJson(value)));
		return msg;
	}

	static SPIIoTEvent event(String key, String value) {
		// A fixed timestamp of 1700 and quality 1 let the expected FUN show 4(I3;1;1700) and
		// 6(NP;;1).
		SPIIoTEvent evt = new SPIIoTEvent("S1", Long.valueOf(1700), Integer.valueOf(1));
		evt.setData(key, value);
		return evt;
	}

	@Test
	void eventGoesToTheHostAsSndMsgWithAValueHoldingParenthesesWrapped() throws Exception {
		SPIIoTEvent evt = event("T1", "21.5");
		evt.setData("NOTE", "a (b)");
		evtService.invoke(message(PayloadType.EVT, evt));

		String fun = host.funs.poll();
		// Only the start and end are compared exactly; each data entry is checked with contains,
		// since the two entries may come in either order.
		assertTrue(fun.startsWith("F(EXB;LOA37_SE;SND.MSG) 1(SE;SUB.A37;S1) 4(I3;1;1700) 5(V3;LSE;TBXGTW) 6(NP;;1) INPUT(MSG("), fun);
		assertTrue(fun.contains("T1(21.5)") && fun.contains("NOTE(_$_STXT_$_a (b)_$_ETXT_$_)") && fun.endsWith("))"), fun);
		assertEquals(1, evtService.getConsumed());
		// A non-empty host answer means nothing is re-sent through the hub.
		assertTrue(hub.sent.isEmpty());
	}

	@Test
	void noticeGoesToTheHostAsSndErr() throws Exception {
		SPIIoTNotice notice = new SPIIoTNotice("S1", "ERROR", "E01");
		notice.setData("MSG", "down");
		evtService.invoke(message(PayloadType.NOT, notice));

		// The notice gets no timestamp argument, so the expected text reads getTimestamp. Type and
		// code become TYP(ERROR) and COD(E01), and the notice data goes under DAT.
		assertEquals("F(EXB;LOA37_SE;SND.ERR) 1(SE;SUB.A37;S1) 4(I3;1;" + notice.getTimestamp()
				+ ") 5(V3;LSE;TBXGTW) INPUT(MSG(TYP(ERROR) COD(E01) DAT(MSG(down))))", host.funs.poll());
	}

	@Test
	void eventTheHostAnswersEmptyIsSentAgainFromTheDispatcher() throws Exception {
		// An empty host answer counts as undelivered: the service re-sends under its own uuid with
		// the original routing key, and consumed stays 0.
		host.answer = "";
		evtService.invoke(message(PayloadType.EVT, event("T1", "1")));

		assertEquals(1, hub.sent.size());
		assertEquals("A37-TELBETIX-DISPATCHER", hub.sent.get(0).getFrom());
		assertEquals("PLC.a37", hub.sent.get(0).getRoutingKey());
		assertEquals(0, evtService.getConsumed());
	}

	@Test
	void countersResetOnlyWithClear1() throws Exception {
		GtwA37TelbetixDispatcherResource resource = new GtwA37TelbetixDispatcherResource();
		set(resource, "evtService", evtService);
		evtService.invoke(message(PayloadType.EVT, event("T1", "1")));
		evtService.invoke(message(PayloadType.EVT, event("T1", "2")));

		// Reading "0" leaves the count at 2, reading "1" returns 2 and resets it, so the next "0"
		// gives 0.
		assertEquals(2, resource.getCounter("0"));
		assertEquals(2, resource.getCounter("1"));
		assertEquals(0, resource.getCounter("0"));
		// Two host calls sleeping 5 ms each make the host-time total at least 5; reading it with
		// "1" resets it, so "0" then gives 0.
		assertTrue(resource.getCounterAS("1") >= 5);
		assertEquals(0, resource.getCounterAS("0"));
	}

	@Test
	void eventsResourceQueuesEventsAndNoticesForTheHostAndRefusesOtherMessages() throws Exception {
		A37TelbetixStackEventDispatcher stack = new A37TelbetixStackEventDispatcher();
		stack.init(2, evtService);
		GtwA37TelbetixDispatcherEventResource resource = new GtwA37TelbetixDispatcherEventResource();
		set(resource, "evtService", evtService);
		set(resource, "stackEventDispatcher", stack);
		try {
			assertEquals(200, resource.invoke(message(PayloadType.EVT, event("T1", "1"))).getStatus());
			// The queued event reaches the host on a dispatcher thread, so the test waits up to 10
			// s for its FUN.
			assertTrue(host.funs.poll(10, TimeUnit.SECONDS).contains("SND.MSG"));
			assertEquals(200, resource.invoke(message(PayloadType.NOT, new SPIIoTNotice("S1", "INFO", "I1"))).getStatus());
			assertTrue(host.funs.poll(10, TimeUnit.SECONDS).contains("SND.ERR"));
			// A TXT payload is neither an event nor a notice, so the resource answers 503 without
			// queueing it.
			assertEquals(503, resource.invoke(message(PayloadType.TXT, "x")).getStatus());
		} finally {
			// Stops the dispatcher threads even when an assertion fails.
			stack.stopThread();
		}
	}

	static void set(Object target, String field, Object value) throws ReflectiveOperationException {
		// getDeclaredField finds only fields declared by the target's own class, not inherited
		// ones.
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}
}
