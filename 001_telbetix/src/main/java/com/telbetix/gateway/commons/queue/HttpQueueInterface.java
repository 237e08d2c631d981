package com.telbetix.gateway.commons.queue;

/**
 * Lists the broker's queues as JSON through its HTTP management API.
 */
public interface HttpQueueInterface {

	public String httpListQueue();

}
