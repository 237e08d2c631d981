/*
 * Delivers one request message to a microservice and settles it on the channel. The body is
 * decoded as UTF-8 JSON into a GtwMessage and handed to invokeMicroservice. Success acks the
 * delivery, a false result nacks it for redelivery, and any exception nacks it without requeue.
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

public class RabbitMQMessageConsumerTask implements Runnable {

	private Envelope envelope;
	private Channel channel;
	private MessageHttpDispatcher messageDispatcher;
	private GtwMicroserviceDef gtwMicroserviceDef;
	private byte[] body;
	private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMQMessageConsumerTask.class);

	public RabbitMQMessageConsumerTask(Envelope envelope, Channel channel, GtwMicroserviceDef gtwMicroserviceDef,
			byte[] body) {
		this.envelope = envelope;
		this.channel = channel;
		this.gtwMicroserviceDef = gtwMicroserviceDef;
		this.body = body;
		// Each task builds its own dispatcher, so tasks running at the same time on the pool never
		// share one.
		messageDispatcher = new MessageHttpDispatcher();
	}

	@Override
	public void run() {
		try {
			String message = new String(body, "UTF-8");
			Gson gson = new Gson();
			GtwMessage gtwMessage = gson.fromJson(message, GtwMessage.class);
			boolean result = messageDispatcher.invokeMicroservice(gtwMicroserviceDef, gtwMessage);
			if (result) {
				channel.basicAck(envelope.getDeliveryTag(), false);
			} else {
				// With requeue set to true, the message goes back on the queue, so a microservice
				// that keeps returning false will keep receiving it.
				channel.basicNack(envelope.getDeliveryTag(), false, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error("", e);
			try {
				// Without requeue, the broker discards the message or, if the queue has a
				// dead-letter exchange, routes it there; a failure of this nack is only logged.
				channel.basicNack(envelope.getDeliveryTag(), false, false);
			} catch (IOException e1) {
				LOGGER.error("", e1);
			}
		}
	}
}
