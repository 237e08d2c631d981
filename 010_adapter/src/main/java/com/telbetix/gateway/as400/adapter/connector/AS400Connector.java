/*
 * Contract for running a function string against the back end and returning the result as text.
 */
package com.telbetix.gateway.as400.adapter.connector;

public interface AS400Connector {

	String invoke(String inputFun);
}
