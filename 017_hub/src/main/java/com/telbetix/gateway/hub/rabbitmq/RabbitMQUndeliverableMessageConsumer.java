/*
 * Treats each message arriving on its channel as one that could not be delivered, decoding the
 * JSON body into a GtwMessage. LOG payloads are only printed to standard output. Any other message
 * that is not an event or notice is logged as an error, and an error message built from it is
 * written through the queue manager. Events and notices are dropped without output, and a delivery
 * failure while writing is logged, not rethrown.
 */
package com.telbetix.gateway.hub.rabbitmq;

import com.google.gson.Gson;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.telbetix.gateway.commons.message.MessageUtilities;
import com.telbetix.gateway.commons.queue.QueueManager;
import com.telbetix.gateway.hub.messageDispatcher.MessageHttpDispatcher;
import com.telbetix.gateway.hub.service.HubService;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.GtwMessageDeliveryException;
import com.telbetix.gateway.models.message.PayloadType;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQUndeliverableMessageConsumer extends DefaultConsumer {

	MessageHttpDispatcher messageDispatcher;
	HubService gatewayService = null;
	/**
	 * Destination for the error messages; set once in the constructor.
	 */
	private QueueManager queueManager;
	private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMQUndeliverableMessageConsumer.class);

	public RabbitMQUndeliverableMessageConsumer(Channel channel, QueueManager queueManager) {
		super(channel);
		this.queueManager = queueManager;
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
			throws IOException {

		// The body is read as UTF-8 JSON before Gson maps it onto GtwMessage.
		String message = new String(body, "UTF-8");
		Gson gson = new Gson();
		GtwMessage undeliveredMessage = gson.fromJson(message, GtwMessage.class);
		// Built for every delivery, even the LOG, event and notice cases where it is never
		// written.
		GtwMessage errorMessage = MessageUtilities.buildUndeliverableErrorMessage(undeliveredMessage);

		try {
			// A message without a payload (e.g. an empty answer) is refused like any other.
			if (undeliveredMessage.getPayload() != null && PayloadType.LOG.equals(undeliveredMessage.getPayload().getType())) {
				// substring(3) drops the three-letter level tag of a LOG value, so "INFHello" prints "Hello".
				System.out.println(undeliveredMessage.getFrom() + " Undelivered message from "
						+ undeliveredMessage.getFrom() + " with routingKey " + undeliveredMessage.getRoutingKey()
						+ " *** Original message: " + undeliveredMessage.getPayload().getValue().substring(3));
			} else if (!MessageUtilities.isEventOrNoticeMessage(undeliveredMessage)) {
				// Guards a missing payload so a payload-less message logs "null" instead of
				// throwing.
				LOGGER.error(undeliveredMessage.getFrom() + " Undelivered message from "
						+ undeliveredMessage.getFrom() + " with routingKey " + undeliveredMessage.getRoutingKey()
						+ " *** Original message: " + (undeliveredMessage.getPayload() == null ? null : undeliveredMessage.getPayload().getValue()));
				queueManager.writeMessage(errorMessage);
			}
		} catch (GtwMessageDeliveryException e) {
			// Only the sender is logged with the exception, and the consumer keeps running for
			// later deliveries.
			LOGGER.error(undeliveredMessage.getFrom(), e);
		}
	}

	/**
	 * Adds nothing beyond the DefaultConsumer behaviour.
	 */
	@Override
	public void handleCancel(String consumerTag) throws IOException {

		super.handleCancel(consumerTag);
	}

}
