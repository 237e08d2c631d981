package com.telbetix.gateway.models.rabbitmq;

/**
 * A queue as listed by the RabbitMQ management API (/api/queues); fields are named as in its JSON.
 */
public class RabbitMQJsonQueue {

	public String name;
	public String state;
	public int messages;
	public int messages_ready;
	public int messages_unacknowledged;
	public MessageStats message_stats;

	public static class MessageStats {
		public Rate publish_details;
		public Rate deliver_details;
		public Rate ack_details;
	}

	public static class Rate {
		public double rate;
	}
}
