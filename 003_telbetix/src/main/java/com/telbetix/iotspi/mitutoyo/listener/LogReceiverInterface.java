/*
 * Receives log text forwarded by the caliper reader.
 */
package com.telbetix.iotspi.mitutoyo.listener;

public interface LogReceiverInterface {

	public void logForward(String aText);

}
