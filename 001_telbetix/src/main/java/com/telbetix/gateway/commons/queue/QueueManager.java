/*
 * Declares the hub's side of the message broker. Queue setup and consumers are keyed by
 * microservice definitions, while removal and purging take a queue name and return FBKData.
 * Publishing can fail either with an I/O error or with a separate GtwMessageDeliveryException.
 */
package com.telbetix.gateway.commons.queue;

import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.GtwMessageDeliveryException;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import it.smea.transformer.fbk.FBKData;

import java.io.IOException;

/**
 * The hub's message broker: one queue per microservice, its consumer, and message publishing.
 */
public interface QueueManager {

	/**
	 * Reports success as a boolean for the given host instead of throwing.
	 */
	public boolean init(String host);

	public void setDurableQueues(boolean durable);

	public void dispose();

	public void createQueue(GtwMicroserviceDef microservice) throws IOException;

	public void registerConsumer(GtwMicroserviceDef microservice) throws IOException;

	public void unregisterConsumer(GtwMicroserviceDef microservice) throws IOException;

	public FBKData removeQueue(String queue) throws IOException;

	public FBKData purgeQueue(String queue) throws IOException;

	public void writeMessage(GtwMessage message) throws IOException, GtwMessageDeliveryException;

}
