package com.telbetix.gateway.models.wscspi;

import Telbetix.smeui.wscspi.datastructure.interfaces.SubConfInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WscspiSubConfImpl implements SubConfInterface {
	
	/**
	 * Each row is one configuration entry keyed by column name, such as "Name", "Value", "Ptr" and
	 * "DftVal".
	 */
	ArrayList<LinkedHashMap<String,String>> confTable = new ArrayList<LinkedHashMap<String,String>>();
	
	@Override
	public boolean setValue(String key, String value) {
		// Only the first row whose Name matches, ignoring case, gets its Value replaced. If no row
		// matches, it returns false and adds no row.
		boolean ret = false ;	
		ArrayList<LinkedHashMap<String,String>> vConfTable = this.getConfTable();
		Iterator<LinkedHashMap<String,String>> vIterator = vConfTable.iterator();
		while(vIterator.hasNext() && !ret) {
			LinkedHashMap<String,String> vHashtable = vIterator.next();
			String vName = vHashtable.get("Name");
			if(vName != null) {
				if(vName.equalsIgnoreCase(key)) {
					vHashtable.put("Value", value);
					ret = true ;
				}
			}
		}		
		return ret;
	}	

	/**
	 * @see SubConfInterface#getValue(String)
	 */
	@Override
	public String getValue(String key) {
	    
		// Returns the first case-insensitive Name match, or null when no row matches or the
		// matching row has no Value.
		String vRet = null;
	    
		ArrayList<LinkedHashMap<String,String>> vConfTable = this.getConfTable();
	    Iterator<LinkedHashMap<String,String>> vIterator = vConfTable.iterator();
	    
	    while(vIterator.hasNext()) {
	        LinkedHashMap<String,String> vHashtable = vIterator.next();
	        String vName = vHashtable.get("Name");
	        if(vName != null) {
	            if(vName.equalsIgnoreCase(key)) {
	                vRet = vHashtable.get("Value");
	                break;
	            }
	        }
	    }		
	    
		return vRet;
		
	}
	
	@Override
	public boolean isPointerValue(String confKey) {
		//This is a pointervalue when this variable value from the superfields configuration is printed in the subdata. It contains the keyfield
		//of the row whose name is equal to this value. Reading this name you'll have to seek in the superfields the row having the keyfield attribute
		//equal to this name. Only in this way you get the default or current value of this variable you are using instead of the simple variable name
		boolean ret = false ;
		 ArrayList<HashMap<String, String>> rowArr = getRowFromKeyValue("Name", confKey);
		 // Only the first matching row counts; "1" in its Ptr column marks a pointer.
		 if(rowArr != null && rowArr.size() > 0) {
			 if(rowArr.get(0) != null) {
				 ret = ("1".equalsIgnoreCase(rowArr.get(0).get("Ptr").toString())) ;
			 } 
		 }
		return ret;
	}
	
	
	@Override
	public String[] getVarNames() {
		// Rows with no Name add a null entry, so the array length always equals the row count.
		ArrayList<String> ret = new ArrayList<String>();
		ArrayList<LinkedHashMap<String, String>> confTable = getConfTable();
		Iterator<LinkedHashMap<String, String>> iterator = confTable.iterator();
		while(iterator.hasNext()){
			LinkedHashMap<String, String> hashtable = iterator.next();
			String name = hashtable.get("Name");
			ret.add(name);
		}
		return ret.toArray(new String[ret.size()]);
	}
	
	
	@Override
	public String getDefaultValue(String confKey) {
		String ret = null ;
		ArrayList<LinkedHashMap<String, String>> confTable = getConfTable();
		Iterator<LinkedHashMap<String, String>> iterator = confTable.iterator();
		while(iterator.hasNext()){
			LinkedHashMap<String, String> hashtable = iterator.next();
			String name = hashtable.get("Name");
			if(name != null && name.equalsIgnoreCase(confKey)) {
				ret = hashtable.get("DftVal");
				break;
			}
		}
		return ret;
	}

	@Override
	public ArrayList<LinkedHashMap<String, String>> getConfTable() {
		// Returns the live list; every lookup here reads it, so changes through it show up at
		// once.
		return confTable;
	}

	/**
	 * Stores the given list itself rather than a copy.
	 */
	public void setConfTable(ArrayList<LinkedHashMap<String, String>> confTable) {
		this.confTable = confTable;
	}
	
	
	/**
	 * Returns every row whose column matches the value, ignoring case, in table order. The result
	 * is never null and holds the live row maps.
	 */
	public ArrayList<HashMap<String,String>> getRowFromKeyValue(String key, String value){
		ArrayList<LinkedHashMap<String, String>> confTable = getConfTable();
		ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>() ;
		Iterator<LinkedHashMap<String, String>> iterator = confTable.iterator();
		while(iterator.hasNext()){
			HashMap<String, String> row = iterator.next();
			String name = row.get(key);
			if(name != null && name.equalsIgnoreCase(value)) {
				ret.add(row);
			}
		}
		return ret;
	}

}
