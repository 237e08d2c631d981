/*
 * Holds the row list for SubMetInterface; the getter returns the stored list itself, so edits
 * through it persist, and setMetTable swaps in another list.
 */
package com.telbetix.gateway.models.wscspi;

import Telbetix.smeui.wscspi.datastructure.interfaces.SubMetInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class WscspiSubMetImpl implements SubMetInterface {
	
	private ArrayList<LinkedHashMap<String,String>> metTable = new ArrayList<LinkedHashMap<String,String>>();

	@Override
	public ArrayList<LinkedHashMap<String,String>> getMetTable() {
	    
		return this.metTable;
		
	}
	
	public void setMetTable(ArrayList<LinkedHashMap<String,String>> metTable) {
		this.metTable = metTable;
	}

}
