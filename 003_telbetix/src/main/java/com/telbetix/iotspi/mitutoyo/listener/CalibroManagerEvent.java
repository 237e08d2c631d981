package com.telbetix.iotspi.mitutoyo.listener;

/**
 * Da qui si passa l'evento della lettura da Calibro
 *
 */
public class CalibroManagerEvent {

	String iBuffer = null;

	public String getBuffer(){
		return iBuffer;
	}

	public void setBuffer(String aBuffer){
		this.iBuffer = aBuffer;
	}

	/**
	 * Holds one reading with CR and LF removed and no decimal point inserted.
	 */
	public CalibroManagerEvent(String aBuffer) {
		this.setBuffer(aBuffer);
	}

}
