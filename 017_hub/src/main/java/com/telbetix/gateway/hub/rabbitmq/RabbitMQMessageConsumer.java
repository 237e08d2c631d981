/*
 * Receives request deliveries for one microservice and runs each one as a
 * RabbitMQMessageConsumerTask on a cached thread pool. Unlike the event consumer, deliveries are
 * dispatched concurrently, so several HTTP calls may be in flight at once and their acks may go
 * out in a different order from arrival. The pool starts a new thread whenever no idle one is
 * available.
 */
package com.telbetix.gateway.hub.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.telbetix.gateway.hub.service.HubService;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RabbitMQMessageConsumer extends DefaultConsumer {

	private GtwMicroserviceDef gtwMicroserviceDef;
	HubService gatewayService = null;
	private Channel channel;
	private ExecutorService executorService;

	public RabbitMQMessageConsumer(HubService gatewayService, GtwMicroserviceDef gtwMicroserviceDef, Channel channel) {
		super(channel);
		this.gatewayService = gatewayService;
		this.gtwMicroserviceDef = gtwMicroserviceDef;
		this.channel = channel;
		this.executorService = Executors.newCachedThreadPool();
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
			throws IOException {
		
		Runnable task = new RabbitMQMessageConsumerTask(envelope, channel, gtwMicroserviceDef, body);
		executorService.submit(task);
	}

	@Override
	public void handleCancel(String consumerTag) throws IOException {
		// This only delegates, and the thread pool keeps running after a cancel.
		super.handleCancel(consumerTag);
	}
}
