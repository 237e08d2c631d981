/*
 * Buffers gateway messages in a bounded queue and hands them to a pool of consumer threads, each
 * of which passes a message to the service's invoke and retries every 100 ms while it throws
 * InvokeException. init stops any earlier threads, creates a new queue of the given capacity and
 * starts that same number of consumers. add enqueues without blocking, and stopThread clears both
 * loop flags and interrupts every recorded thread. Subclasses supply only the logger.
 */
package com.telbetix.gateway.commons.a37;

import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.microservice.InvokeException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;

/**
 * A37 Stack event dispatcher will consume a list of event produced by A37 Stack
 *
 */
public abstract class A37StackEventDispatcher {

	protected abstract Logger getLogger();

	protected MicroserviceImpl service;
	ArrayBlockingQueue<GtwMessage> queue;
	volatile boolean consuming = true;
	volatile boolean retrying = true;
	private int queueSize;
	private final List<Thread> threads = new ArrayList<>();

	public void init(int queueSize, MicroserviceImpl service) {
		this.queueSize = queueSize;
		// Stops the consumers of any earlier init first, so that calling init again does not leave
		// old threads taking from a replaced queue.
		stopThread();
		getLogger().info("Initialization StackEventDispatcher");
		this.service = service;
		queue = new ArrayBlockingQueue<>(queueSize);
		startThread();
	}

	public boolean add (GtwMessage invokeInput) {
		try {
			// ArrayBlockingQueue.add throws when the queue is full or the message is null, and it
			// throws here too before init has created the queue; each of these cases returns false
			// instead of blocking the producer.
			queue.add(invokeInput);
			return true;
		} catch (Exception e) {
			return false;
		}
	}	

	private void startThread() {
		consuming = true;
		retrying = true;
		getLogger().info("Start " + queueSize + " consumer threads");
		// The number of threads started equals the queue capacity, so init(10, s) starts 10
		// consumers over a 10-slot queue.
		for (int i=0; i< queueSize; i++) {
			Runnable r = new Runnable() {

				@Override
				public void run() {					
					GtwMessage message = null;
					while (consuming) {
						try {
							message = queue.take();
						} catch (InterruptedException e) {
							break;
						}						
						if (message != null) {
							// retry the invocation until it succeeds or the dispatcher is stopped
							while (retrying) {							
								try {
									service.invoke(message);
									break;
								} catch (InvokeException e) {
									getLogger().error("", e);
								}
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									// Restoring the interrupt flag makes the next queue.take throw
									// at once, which ends this consumer's outer loop.
									Thread.currentThread().interrupt();
									break;
								}
							}
						} else {
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
							}
						}							
					}

				}
			};
			Thread t = new Thread(r);
			synchronized (threads) {
				threads.add(t);
			}
			t.start();
		}
		
	}	

	public void stopThread() {
		// Clears the flags and interrupts the running threads so that blocked consumers exit.
		consuming = false;
		retrying = false;
		synchronized (threads) {
			for (Thread t : threads) {
				t.interrupt();
			}
			// Clearing the list lets a later startThread record only its own threads.
			threads.clear();
		}
		getLogger().info("Stop consumer thread");
	}
}
