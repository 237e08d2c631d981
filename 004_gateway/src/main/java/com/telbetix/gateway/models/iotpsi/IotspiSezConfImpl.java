/*
 * Adapts a section's properties to the plug-in interface: addValue fills a Hashtable that getValue
 * reads back.
 */
package com.telbetix.gateway.models.iotpsi;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezConfInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Properties of an A37 section as handed to its plug-in.
 */
public class IotspiSezConfImpl implements SezConfInterface {

	private Hashtable<String, String> values = new Hashtable<String, String>();

	@Override
	public List<String> getKeys() {
		// Returns a fresh list on each call, in the table's own unspecified key order.
		return new ArrayList<String>(values.keySet());
	}

	@Override
	public String getValue(String key) {
		return values.get(key);
	}

	/**
	 * Hashtable throws NullPointerException on a null key or value, and a repeated key replaces
	 * the earlier value.
	 */
	public void addValue(String key, String value) {
		values.put(key, value);
	}
}
