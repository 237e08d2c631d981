/*
 * Checks that one event reaching the dispatcher event service becomes a single FUN string for the
 * host and is counted as consumed. It also checks that init marks the definition as an A37 event
 * consumer, bound to its own EVT queue and to #.a37.
 */
package com.telbetix.gateway.a37.dispatcher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.google.gson.Gson;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class A37DispatcherEventServiceTest {

	@Test
	void eventGoesToTheHostAsSndMsgWithAValueHoldingParenthesesWrappedAndIsCounted() throws Exception {
		List<String> funs = new ArrayList<>();
		A37DispatcherEventService evtService = new A37DispatcherEventService();
		// The host call is a lambda that records each FUN and answers with a non-empty document,
		// so the event counts as delivered.
		evtService.as400 = fun -> {
			funs.add(fun);
			return "<UiSmeup/>";
		};
		evtService.setService(new A37DispatcherService() {
			@Override
			public String getProviderName() {
				return "TBXGTW";
			}
		});
		GtwMicroserviceDef def = new GtwMicroserviceDef();
		def.setUuid("A37-DISPATCHER");
		def.getOtherValues().put("gtwMicroservice.mocked", "0");
		evtService.init(def);
		// Clears the counter after init, so the single invoke below must leave exactly 1.
		evtService.clearConsumed();

		// Sub-section S1, timestamp 1700 and quality 2 reappear in the FUN as 1(SE;SUB.A37;S1),
		// 4(I3;1;1700) and 6(NP;;2).
		SPIIoTEvent evt = new SPIIoTEvent("S1", Long.valueOf(1700), Integer.valueOf(2));
		// The closing parenthesis in x)y is why the expected FUN wraps the value between
		// _$_STXT_$_ and _$_ETXT_$_ markers.
		evt.setData("NOTE", "x)y");
		GtwMessage msg = new GtwMessage();
		msg.setFrom("PLC");
		msg.setRoutingKey("PLC.a37");
		msg.setTimestamp(Long.valueOf(System.currentTimeMillis()));
		msg.setPayload(new PayloadObject(PayloadType.EVT, new Gson().toJson(evt)));
		evtService.invoke(msg);

		// The name from the overridden getProviderName fills the 5(V3;LSE;TBXGTW) part.
		assertEquals(Arrays.asList("F(EXB;LOA37_SE;SND.MSG) 1(SE;SUB.A37;S1) 4(I3;1;1700) 5(V3;LSE;TBXGTW) 6(NP;;2) "
				+ "INPUT(MSG(NOTE(_$_STXT_$_x)y_$_ETXT_$_)))"), funs);
		assertEquals(1, evtService.getConsumed());
		assertTrue(evtService.getMicroserviceDefinition().isA37EventConsumer());
		assertEquals(Arrays.asList("A37-DISPATCHER_EVT.in", "#.a37"), evtService.getMicroserviceDefinition().getBindingKeys());
	}
}
