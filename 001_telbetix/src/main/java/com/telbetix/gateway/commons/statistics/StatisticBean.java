/*
 * Holds one period's counters as plain long fields with getters and setters. A new instance starts
 * every counter at zero, and nothing here checks, adds up or resets the values.
 */
package com.telbetix.gateway.commons.statistics;

/**
 * One sample of the gateway statistics (counters of a period).
 */
public class StatisticBean {

	private long as400Time;
	private long consumed;
	private long error;
	private long incoming;
	private long outgoing;
	private long queueCounter;

	/**
	 * The no-argument constructor lets a serializer or framework create the bean and then fill it
	 * through the setters.
	 */
	public StatisticBean() {
	}

	public long getAs400Time() {
		return as400Time;
	}

	public void setAs400Time(long as400Time) {
		this.as400Time = as400Time;
	}

	public long getConsumed() {
		return consumed;
	}

	public void setConsumed(long consumed) {
		this.consumed = consumed;
	}

	public long getError() {
		return error;
	}

	public void setError(long error) {
		this.error = error;
	}

	public long getIncoming() {
		return incoming;
	}

	public void setIncoming(long incoming) {
		this.incoming = incoming;
	}

	public long getOutgoing() {
		return outgoing;
	}

	public void setOutgoing(long outgoing) {
		this.outgoing = outgoing;
	}

	public long getQueueCounter() {
		return queueCounter;
	}

	public void setQueueCounter(long queueCounter) {
		this.queueCounter = queueCounter;
	}
}
