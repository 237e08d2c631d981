package com.telbetix.gateway.as400.connector.connector;

public interface AS400Connector {

	/**
	 * 
	 * @return whether the last call to the as400 succeeded
	 */
	boolean isActive();


	/**
	 * Invokes a fun on the as400
	 * 
	 * @param inputFun
	 * @return the XML output as String
	 */
	String invoke(String inputFun);


	public String getMetadata();

}
