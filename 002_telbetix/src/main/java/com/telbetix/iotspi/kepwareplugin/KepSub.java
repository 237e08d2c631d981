package com.telbetix.iotspi.kepwareplugin;

import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * The variables of one sub and their Kepware tags, from the sub's conf rows: "Name" is the
 * variable, "Value" its tag id and the optional "Ret" the ";"-separated variables to read back
 * when the tag's value is pushed.
 */
public class KepSub {

	private final HashMap<String, String> nameToInd = new HashMap<String, String>();
	private final HashMap<String, String> indToName = new HashMap<String, String>();
	private final HashMap<String, String> indToRet = new HashMap<String, String>();

	public void setConf(SubConfInterface aConf) {
		for (Hashtable<String, String> row : aConf.getConfTable()) {
			String name = row.get("Name");
			String ind = row.get("Value");
			if (name == null || ind == null) {
				continue;
			}
			nameToInd.put(name, ind);
			indToName.put(ind, name);
			if (row.get("Ret") != null && !row.get("Ret").trim().isEmpty()) {
				indToRet.put(ind, row.get("Ret").trim());
			}
		}
	}

	/** Tag of a variable, or null. */
	public String getInd(String aName) {
		return nameToInd.get(aName);
	}

	/** Variable of a tag, or null. */
	public String getName(String aInd) {
		return indToName.get(aInd);
	}

	/** True when the tag belongs to a variable of this sub. */
	public boolean containsName(String aInd) {
		return indToName.containsKey(aInd);
	}

	/** True when the variable is one of this sub. */
	public boolean containsInd(String aName) {
		return nameToInd.containsKey(aName);
	}

	/** Variables to read back after the tag's value is pushed, or null. */
	public String getRet(String aInd) {
		return indToRet.get(aInd);
	}
}
