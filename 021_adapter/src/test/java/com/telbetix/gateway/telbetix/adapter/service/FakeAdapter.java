package com.telbetix.gateway.telbetix.adapter.service;

import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter without the hub: a request is answered from the table "routing key|payload value"
 * (or "routing key" for any value), messages sent one-way are kept.
 */
class FakeAdapter extends TelbetixAdapterService {

	final Map<String, String> answers = new HashMap<String, String>();
	final List<GtwMessage> requests = new ArrayList<GtwMessage>();
	final List<GtwMessage> sent = new ArrayList<GtwMessage>();
	private final GtwMicroserviceDef def = new GtwMicroserviceDef();

	FakeAdapter() {
		def.setUuid("TELBETIX-ADAPTER");
	}

	@Override
	public GtwMicroserviceDef getMicroserviceDefinition() {
		return def;
	}

	@Override
	public GtwMessage request(GtwMessage input, long timeout) {
		requests.add(input);
		String value = answers.get(input.getRoutingKey() + "|" + input.getPayload().getValue());
		if (value == null) {
			value = answers.get(input.getRoutingKey());
		}
		if (value == null) {
			return null;
		}
		GtwMessage response = new GtwMessage();
		response.setMessageType(MessageType.RES);
		response.setPayload(new PayloadObject(PayloadType.TXT, value));
		return response;
	}

	@Override
	public boolean sendMessage(GtwMessage msg) {
		sent.add(msg);
		return true;
	}

	/** Sets a field of the object, as the container injects it. */
	static <T> T inject(T target, String name, Object value) throws Exception {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				field.set(target, value);
				return target;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
