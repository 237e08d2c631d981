/*
 * Declares one call that takes a function string and returns a string.
 */
package com.telbetix.gateway.a37.dispatcher.connector;

public interface A37Connector {
	
	public String invoke(String fun);

}
