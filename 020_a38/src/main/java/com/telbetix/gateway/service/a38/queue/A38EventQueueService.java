/*
 * Buffers outgoing GtwMessages as JSON bytes in a disk-backed BigQueue, which an injected
 * EventQueueConsumer thread drains. init must run before saveMessage: it creates the queue and
 * starts the consumer, which reads it through getQueue and sends through getA38Wrapper.
 * stopService clears the consumer's loop flag, then closes the queue.
 */
package com.telbetix.gateway.service.a38.queue;

import com.bluejeans.bigqueue.BigQueue;
import com.google.gson.Gson;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.service.a38.plugin.A38PluginWrapper;

import java.io.IOException;

import javax.inject.Inject;

/**
 * A38 event Bigqueue service
 */
public class A38EventQueueService {
	private A38PluginWrapper a38Wrapper;
	private BigQueue queue;
	private Gson gson;
	
	@Inject
	EventQueueConsumer consumer;
	
		public A38PluginWrapper getA38Wrapper() {
		return a38Wrapper;
	}

		public void init(A38PluginWrapper a38Wrapper) {
			this.a38Wrapper=a38Wrapper;
			String dir = ConfigHelper.CONFIG_PLUGINS_CACHE_DIR + "/A38/";
			queue = new BigQueue(dir, a38Wrapper.getMicroserviceDefinition().getUuid(), 32 * 1024 * 1024);
			gson = new Gson();
			consumer.init(this);
			consumer.start();
		}
		
		public void saveMessage(GtwMessage message) {
			// Encodes with the platform default charset, the same one the consumer's new
			// String(peek) decodes with.
			queue.enqueue(gson.toJson(message).getBytes());
		}
		
		public void stopService() {
			consumer.stopThread();
			try {
				queue.close();
			} catch (IOException e) {
				a38Wrapper.logError(e);
			}
		}

		public BigQueue getQueue() {
			return queue;
		}
		
		
}
