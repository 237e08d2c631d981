/*
 * Wraps one text buffer that a socket manager passes to its listeners.
 */
package com.telbetix.iotspi.socketManager.listener;

public class SocketManagerEvent {

	String iBuffer = null;
	
	public String getBuffer() {
		return iBuffer;
	}

	public void setBuffer(String aBuffer) {
		iBuffer = aBuffer;
	}
	
	public SocketManagerEvent(String aBuffer) {

		setBuffer(aBuffer);
		
	}
	
}
