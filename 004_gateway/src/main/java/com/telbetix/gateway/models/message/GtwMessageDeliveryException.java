package com.telbetix.gateway.models.message;

/**
 * A message could not be delivered; it carries the message.
 */
public class GtwMessageDeliveryException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient GtwMessage gtwMessage;

	public GtwMessageDeliveryException(GtwMessage gtwMessage) {
		super("Message not delivered to " + (gtwMessage == null ? null : gtwMessage.getRoutingKey()));
		this.gtwMessage = gtwMessage;
	}
}
