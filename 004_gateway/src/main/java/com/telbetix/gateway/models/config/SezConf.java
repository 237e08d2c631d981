/*
 * Keeps a section's properties in one string map that callers fill through the getter, which hands
 * back the live map.
 */
package com.telbetix.gateway.models.config;

import java.util.HashMap;

/**
 * Properties of a section (plug-in) configuration.
 */
public class SezConf {

	private HashMap<String, String> propertyTable = new HashMap<String, String>();

	public SezConf() {
	}

	public HashMap<String, String> getPropertyTable() {
		return propertyTable;
	}
}
