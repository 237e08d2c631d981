package com.telbetix.gateway.models.constructors;

import java.util.HashMap;

/**
 * Payload of a K11 request: a method of an A38 plug-in with its input values.
 */
public class K11Request {

	private String method;
	private HashMap<String, String> data = new HashMap<String, String>();

	public K11Request() {
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public HashMap<String, String> getData() {
		return data;
	}

	public void setData(HashMap<String, String> data) {
		this.data = data;
	}
}
