/*
 * Stores gateway messages for the A37 plugin in an on-disk BigQueue and runs an EventQueueConsumer
 * thread that is handed this service. init must run before anything else. It stores the wrapper,
 * opens the queue under the user's home directory with the microservice UUID as the second
 * constructor argument, and creates the Gson encoder. Only after that does it start the consumer,
 * so getQueue already returns the open queue. saveMessage writes each message as JSON bytes, and
 * stopService stops the consumer before closing the queue.
 */
package com.telbetix.gateway.extservice.a37.queue;

import com.bluejeans.bigqueue.BigQueue;
import com.google.gson.Gson;
import com.telbetix.gateway.extservice.a37.ExtA37PluginWrapper;
import com.telbetix.gateway.models.message.GtwMessage;

import java.io.IOException;

public class A37EventQueueService {

	private ExtA37PluginWrapper a37Wrapper;
	private BigQueue queue;
	private Gson gson;

	EventQueueConsumer consumer;

	/**
	 * @return the a37Wrapper
	 */
	public ExtA37PluginWrapper getA37Wrapper() {
		return a37Wrapper;
	}

	public void init(ExtA37PluginWrapper a37Wrapper) {

		this.a37Wrapper = a37Wrapper;
		this.consumer = new EventQueueConsumer();

		String cache_dir = System.getProperty("user.home")
				+ "/etc/gtw-workingdir/plugins-cache/A37/";

		// 4 * 8 * 1024 * 1024 is 33,554,432, passed as the third BigQueue constructor argument.
		int maxItemsQueue = 4 * 8 * 1024 * 1024;

		// Instantiating BigQueue
		queue = new BigQueue(cache_dir,
				a37Wrapper.getMicroserviceDefinition().getUuid(), maxItemsQueue);

		this.gson = new Gson();

		// init and start eventQueueConsumer
		consumer.init(this);
		consumer.start();

	}

	public void saveMessage(GtwMessage message) {
		byte[] itemTodb = gson.toJson(message).getBytes();
		// Enqueueing msg
		queue.enqueue(itemTodb);
	}

	public void stopService() {

		consumer.stopThread();

		// wait for EventQueueConsumer to stop for max 120 seconds
		int i = 0;
		int maxSeconds = 120;
		// An interruption is logged but does not end the wait; the loop still ends after at most
		// maxSeconds one-second polls.
		while (consumer.isAlive() && i < maxSeconds) {
			i++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				a37Wrapper.logError(ex);
			}
			a37Wrapper.logDebug("EventQueueConsumer thread isAlive!");
		}

		if (consumer.isAlive()) {
			a37Wrapper.logInfo(
					"ERROR - EventQueueConsumer - not stopped in " + maxSeconds + " seconds");
		}

		// close queue
		try {
			// The queue is closed even when the consumer is still alive after the wait.
			this.queue.close();
		} catch (IOException e) {
			a37Wrapper.logError(e);
		}
	}

	public BigQueue getQueue() {
		return queue;
	}

}
