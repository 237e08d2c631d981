/*
 * Keeps configuration as string pairs in a Hashtable, filled by addValue and read through the
 * SezConfInterface methods.
 */
package com.telbetix.gateway.models.wscspi;

import Telbetix.smeui.wscspi.datastructure.interfaces.SezConfInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class WscspiSezConfImpl implements SezConfInterface {

	Hashtable<String, String> values = new Hashtable<String, String>();
	
	@Override
	public ArrayList<String> getKeys() {
		
		// Returns a fresh list copy; its order follows the Hashtable and is unspecified.
		ArrayList<String> keys = new ArrayList<String>();
		
		Iterator<String> itr = this.values.keySet().iterator();
		
		while (itr.hasNext()) {
			
			keys.add(itr.next());
			
		}
		
		return keys;
		
	}

	@Override
	public String getValue(String key) {
		
		return this.values.get(key);
		
	}
	
	public void addValue(String key, String value) {
		
		// A repeated key overwrites; a null key or value throws NullPointerException.
		this.values.put(key, value);
		
	}

}
