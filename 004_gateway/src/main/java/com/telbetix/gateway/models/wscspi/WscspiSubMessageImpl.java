/*
 * Wraps a list of rows, each a map of column to value, and answers lookups by the row's Name
 * column. Name matching ignores case in getRowFromKeyValue and the methods built on it, but
 * hasFieldName compares exactly against the names getMessageFieldNames collects. Callers fill the
 * table through the live list that getConfTable returns.
 */
package com.telbetix.gateway.models.wscspi;

import Telbetix.smeui.wscspi.datastructure.interfaces.SubMessageInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WscspiSubMessageImpl implements SubMessageInterface{
	
	private ArrayList<LinkedHashMap<String, String>> confTable = new ArrayList<LinkedHashMap<String,String>>();
	
	@Override
	public boolean hasFieldName(String name) {
		ArrayList<String> fieldNames = getMessageFieldNames();
		return fieldNames.contains(name);
	}

	@Override
	public boolean isPointerValue(String name) {

		boolean ret = false ;
		// The first matching row decides; it must carry a Ptr entry, and only the text 1 sets the
		// flag, e.g. a row with Name amount and Ptr 1 makes isPointerValue("AMOUNT") true.
		ArrayList<LinkedHashMap<String, String>> rowArr = getRowFromKeyValue("Name", name);
		if(rowArr != null && rowArr.size() > 0) {
			if(rowArr.get(0) != null) {
				ret = ("1".equalsIgnoreCase(rowArr.get(0).get("Ptr").toString())) ;
			} 
		}
		 return ret;

	}

	@Override
	public LinkedHashMap<String, String> getDataRow(String name) {

		LinkedHashMap<String,String> ret = null ;
		ArrayList<LinkedHashMap<String,String>> rows = getRowFromKeyValue("Name", name);
		if(rows != null && rows.size() > 0) {
			// Returns the first match, or null when no row has that name.
			ret = rows.get(0);
		}
		
		return ret;
	}

	@Override
	public ArrayList<LinkedHashMap<String, String>> getConfTable() {
		
		return confTable;
	}

	
	public ArrayList<String> getMessageFieldNames() {
		ArrayList<String> ret = new ArrayList<String>();
		ArrayList<LinkedHashMap<String,String>> conf = getConfTable();
		Iterator<LinkedHashMap<String,String>> iterator = conf.iterator();
		while(iterator.hasNext()) {
			LinkedHashMap<String,String> hashtable = iterator.next();
			String name = hashtable.get("Name");
			// Rows without a Name are skipped.
			if(name != null) {
				ret.add(name);
			}
		}
		return ret;
	}
	
	

	public ArrayList<LinkedHashMap<String,String>> getRowFromKeyValue(String key, String value){
		ArrayList<LinkedHashMap<String, String>> confTable = getConfTable();
		ArrayList<LinkedHashMap<String, String>> ret = new ArrayList<LinkedHashMap<String, String>>() ;
		Iterator<LinkedHashMap<String, String>> iterator = confTable.iterator();
		while(iterator.hasNext()){
			LinkedHashMap<String,String> row = iterator.next();
			String vName = row.get(key);
			// Collects every case-insensitive match, giving an empty list when none do; rows
			// lacking the key column never match.
			if(vName != null && vName.equalsIgnoreCase(value)) {
				ret.add(row);
			}
		}
		return ret;
	}
	

}
