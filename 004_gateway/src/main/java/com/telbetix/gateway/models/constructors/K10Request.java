package com.telbetix.gateway.models.constructors;

import java.util.HashMap;

/**
 * Payload of a K10 request: values to send to a sub-section of an A37 plug-in.
 */
public class K10Request {

	private String subId;
	private HashMap<String, String> data = new HashMap<String, String>();

	public K10Request() {
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public HashMap<String, String> getData() {
		return data;
	}

	public void setData(HashMap<String, String> data) {
		this.data = data;
	}
}
