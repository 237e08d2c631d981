package com.telbetix.gateway.models.config;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Rows of a sub-section table (columns Name, Value, DftVal, Ptr, ...).
 */
public class SubMessage {

	private ArrayList<Hashtable<String, String>> confTable = new ArrayList<Hashtable<String, String>>();

	public SubMessage() {
	}

	public ArrayList<Hashtable<String, String>> getConfTable() {
		return confTable;
	}

	public void setConfTable(ArrayList<Hashtable<String, String>> confTable) {
		this.confTable = confTable;
	}
}
