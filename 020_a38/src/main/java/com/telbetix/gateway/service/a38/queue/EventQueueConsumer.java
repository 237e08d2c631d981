/*
 * Background loop that sends queued messages in order: it peeks at the head, decodes the JSON and
 * dequeues only when the wrapper reports success. A failed send is therefore retried and holds
 * back every later message. init must be called before start.
 */
package com.telbetix.gateway.service.a38.queue;

import com.google.gson.Gson;
import com.telbetix.gateway.models.message.GtwMessage;

/**
 * A38 event Bigqueue consumer
 */
public class EventQueueConsumer extends Thread {
	private A38EventQueueService queueService;
	/**
	 * Volatile so that stopThread's write from another thread ends the loop at its next check.
	 */
	private volatile boolean active = true;
	private Gson gson;
	
	public void init(A38EventQueueService queueService) {
		this.queueService=queueService;
		gson = new Gson();
	}
	
	@Override
	public void run() {
		while (active) {
			if (queueService.getQueue().isEmpty()) {
				try {
					synchronized (this) {
						wait(100l);
					}
				}
				catch (InterruptedException e) {
					queueService.getA38Wrapper().logError(e);
				}
			}
			else {
				byte[] peek = queueService.getQueue().peek();
				if (peek!=null) {
					GtwMessage message = gson.fromJson(new String(peek), GtwMessage.class);
					// Remove the message only once it has been sent
					if (queueService.getA38Wrapper().sendMessage(message)) {
						queueService.getQueue().dequeue();
					}
				}
				
				try {
					synchronized (this) {
						wait(10l);
					}
				}
				catch (InterruptedException e) {
					queueService.getA38Wrapper().logError(e);
				}
			}
		}
	}
	
	public void stopThread() {
		active = false;
	}
}
