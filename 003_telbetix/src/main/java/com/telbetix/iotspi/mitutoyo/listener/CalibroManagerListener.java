package com.telbetix.iotspi.mitutoyo.listener;

/**
 * Listener Interface per gli eventi del Calibro
 *
 */
public interface CalibroManagerListener{

	  /**
	   * Called on the reading thread for each reading of the configured length.
	   */
	  public void fireCalibroEvent(CalibroManagerEvent aEvent);

}
