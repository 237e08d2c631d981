package com.telbetix.gateway.commons.message;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;

/**
 * Helpers on gateway messages.
 */
public class MessageUtilities {

	/**
	 * True for a message carrying an event (EVT) or a notice (NOT).
	 */
	public static boolean isEventOrNoticeMessage(GtwMessage message) {
		return message != null && message.getPayload() != null
				&& (message.getPayload().getType() == PayloadType.EVT
						|| message.getPayload().getType() == PayloadType.NOT);
	}

	/**
	 * Builds the REF answer to a message that could not be delivered: it goes back to the sender's
	 * ".in" key with the same correlation id, and its payload is the undelivered message as JSON
	 * (MicroserviceImpl.invoke reads it back).
	 */
	public static GtwMessage buildUndeliverableErrorMessage(GtwMessage undelivered) {
		GtwMessage error = new GtwMessage();
		error.setMessageType(MessageType.REF);
		error.setFrom(ConfigHelper.CONFIG_UUID_HUB);
		error.setRoutingKey(undelivered.getFrom() + ".in");
		error.setCorrelationId(undelivered.getCorrelationId());
		error.setTimestamp(Long.valueOf(System.currentTimeMillis()));
		error.setTTL(undelivered.getTTL());
		error.setPayload(new PayloadObject(PayloadType.TXT, new Gson().toJson(undelivered)));
		return error;
	}
}
