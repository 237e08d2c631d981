/*
 * Callback through which a socket manager delivers SocketManagerEvent buffers to a subscriber.
 */
package com.telbetix.iotspi.socketManager.listener;

public interface SocketManagerListener {

	public void socketEvent(SocketManagerEvent aEvt);
	
}
