/*
 * Turns dead-lettered gateway messages back into replies. Each delivery body is decoded as UTF-8
 * JSON into a GtwMessage, and only requests that carry a correlation id get an undeliverable-error
 * message, built by MessageUtilities and written back through the QueueManager. Every other dead
 * message is read and then dropped.
 */
package com.telbetix.gateway.hub.rabbitmq;

import com.google.gson.Gson;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.telbetix.gateway.commons.message.MessageUtilities;
import com.telbetix.gateway.commons.queue.QueueManager;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQDeadLetterConsumer extends DefaultConsumer {

	private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMQDeadLetterConsumer.class);
	private QueueManager queueManager;

	public RabbitMQDeadLetterConsumer(Channel channel, QueueManager queueManager) {
		super(channel);
		this.queueManager = queueManager;
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
			throws IOException {
		String message = new String(body, "UTF-8");
		Gson gson = new Gson();
		GtwMessage deadMessage = gson.fromJson(message, GtwMessage.class);
		// Both a non-null correlation id and the REQ type are required, so an event or a request
		// with a null id produces no error message.
		if (deadMessage.getCorrelationId() != null && deadMessage.getMessageType() == MessageType.REQ) {
			GtwMessage undeliverableErrorMessage = MessageUtilities.buildUndeliverableErrorMessage(deadMessage);
			try {
				queueManager.writeMessage(undeliverableErrorMessage);
			} catch (Exception e) {
				// A failed write is logged and swallowed, so handleDelivery still returns
				// normally.
				LOGGER.error("", e);
			}
		}
	}
}
