package com.telbetix.iotspi.kepman.listener;

/**
 * Receives log text from a KepMan; the plugin forwards it to its own log.
 */
public interface LogReceiverInterface {

	public void logForward(String aText);

}
