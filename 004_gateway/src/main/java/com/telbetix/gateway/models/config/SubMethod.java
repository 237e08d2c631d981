/*
 * Holds a sub-section's method rows, each row a column-name-to-value table, in a list that starts
 * empty and can be replaced whole by the setter.
 */
package com.telbetix.gateway.models.config;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Methods of an A38 sub-section.
 */
public class SubMethod {

	private ArrayList<Hashtable<String, String>> metTable = new ArrayList<Hashtable<String, String>>();

	public SubMethod() {
	}

	public ArrayList<Hashtable<String, String>> getMetTable() {
		return metTable;
	}

	public void setMetTable(ArrayList<Hashtable<String, String>> metTable) {
		this.metTable = metTable;
	}
}
