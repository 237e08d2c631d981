/*
 * Delivers one event message to a microservice and settles it on the channel. The body is read as
 * UTF-8 JSON into a GtwMessage and passed to invokeEventMicroservice, and the boolean result picks
 * the acknowledgement. The envelope's delivery tag identifies which message is settled.
 */
package com.telbetix.gateway.hub.rabbitmq;

import com.google.gson.Gson;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;
import com.telbetix.gateway.hub.messageDispatcher.MessageHttpDispatcher;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQEventConsumerTask implements Runnable {

	private Envelope envelope;
	private Channel channel;
	private MessageHttpDispatcher messageDispatcher;
	private GtwMicroserviceDef gtwMicroserviceDef;
	private byte[] body;
	private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMQEventConsumerTask.class);
	long delay = 0;

	public RabbitMQEventConsumerTask(Envelope envelope, Channel channel, MessageHttpDispatcher messageDispatcher,
			GtwMicroserviceDef gtwMicroserviceDef, byte[] body) {
		this.envelope = envelope;
		this.channel = channel;
		this.gtwMicroserviceDef = gtwMicroserviceDef;
		this.body = body;
		this.messageDispatcher = messageDispatcher;
	}

	@Override
	public void run() {
		try {
			String message = new String(body, "UTF-8");
			Gson gson = new Gson();
			GtwMessage gtwMessage = gson.fromJson(message, GtwMessage.class);
			boolean result = messageDispatcher.invokeEventMicroservice(gtwMicroserviceDef, gtwMessage);
			if (result) {
				// multiple is false, so only this delivery is acked, not earlier unacked ones on
				// the channel.
				channel.basicAck(envelope.getDeliveryTag(), false);
			} else {
				// A false result nacks with requeue set, so the broker redelivers the message for
				// another try.
				channel.basicNack(envelope.getDeliveryTag(), false, true);
			}

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error("", e);
			try {
				// Any exception, including malformed JSON, nacks without requeue, so the broker
				// drops the message or routes it to the queue's dead-letter exchange if one is
				// set, instead of redelivering it forever.
				channel.basicNack(envelope.getDeliveryTag(), false, false);
			} catch (IOException e1) {
				LOGGER.error("", e1);
			}
		}
	}
}
