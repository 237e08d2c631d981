/*
 * Carries a sub-section's table rows to the plug-in as a list of column-name-to-value tables. The
 * list starts empty, and getConfTable returns the live list, so changes made through it show here.
 */
package com.telbetix.gateway.models.iotpsi;

import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Rows of an A37 sub-section table, as handed to its plug-in.
 */
public class IotspiSubConfImpl implements SubConfInterface {

	private ArrayList<Hashtable<String, String>> confTable = new ArrayList<Hashtable<String, String>>();

	@Override
	public ArrayList<Hashtable<String, String>> getConfTable() {
		return confTable;
	}

	public void setConfTable(ArrayList<Hashtable<String, String>> confTable) {
		this.confTable = confTable;
	}
}
