/*
 * Runs one function string on the AS400 and returns the resulting XML.
 */
package com.telbetix.gateway.a37.telbetix.dispatcher.connector;

public interface A37Connector {
	public String invoke(String fun);
}
