package com.telbetix.iotspi.kepman.listener;

/**
 * Callback added to a KepMan; the plugin implements it to turn pushed packets into events.
 */
public interface KepManListener {

	public void fireKepEvent(KepManEvent aEvt);

}
