/*
 * Receives event deliveries for one microservice and hands each one to a
 * RabbitMQEventConsumerTask, which dispatches it over HTTP and then acks or nacks it. The work
 * runs on a single background thread, so this consumer's events are processed one at a time in
 * arrival order, and the delivery callback returns without waiting for the HTTP call. All tasks
 * share this consumer's one MessageHttpDispatcher and channel.
 */
package com.telbetix.gateway.hub.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.telbetix.gateway.hub.messageDispatcher.MessageHttpDispatcher;
import com.telbetix.gateway.hub.service.HubService;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RabbitMQEventConsumer extends DefaultConsumer {

	private GtwMicroserviceDef gtwMicroserviceDef;
	MessageHttpDispatcher messageDispatcher;
	HubService gatewayService = null;
	private Channel channel;
	private ExecutorService executorService;

	public RabbitMQEventConsumer(HubService gatewayService, GtwMicroserviceDef gtwMicroserviceDef, Channel channel) {
		super(channel);
		this.gatewayService = gatewayService;
		this.gtwMicroserviceDef = gtwMicroserviceDef;
		this.channel = channel;
		messageDispatcher = new MessageHttpDispatcher();
		// With one thread, tasks queue behind a slow dispatch instead of running in parallel.
		executorService = Executors.newSingleThreadExecutor();
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
			throws IOException {
		Runnable task = new RabbitMQEventConsumerTask(envelope, channel, messageDispatcher, gtwMicroserviceDef, body);
		executorService.submit(task);
	}

	@Override
	public void handleCancel(String consumerTag) throws IOException {
		super.handleCancel(consumerTag);
	}

	@Override
	public void handleCancelOk(String consumerTag) {
		super.handleCancelOk(consumerTag);
		// shutdown lets already queued tasks finish and settle their messages but rejects any
		// later submit; handleCancel does not shut the executor down.
		executorService.shutdown();
	}
}
