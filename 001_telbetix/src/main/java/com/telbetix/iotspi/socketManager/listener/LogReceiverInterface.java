/*
 * Callback a socket manager uses to pass log text to a receiver.
 */
package com.telbetix.iotspi.socketManager.listener;

public interface LogReceiverInterface {

	public void logForward(String aText);

}
