package com.telbetix.gateway.models.microservice;

import com.telbetix.gateway.models.message.GtwMessage;

public interface GtwMicroserviceInterface {
	
	/**
	 * If these are read as milliseconds, like request's waitMsecs, 120000 is two minutes and 1000
	 * is one second.
	 */
	public static final long DEFAULT_REQ_TIMEOUT = 120000;
	public static final long DEFAULT_PNG_TIMEOUT = 1000;
	public static final long DEFAULT_PNG_WAIT = 10000;
	public static final long DEFAULT_MSG_TTL = 30000;
	public static final long DEFAULT_LOG_TTL = 1000;
	/**
	 * Ping results are carried as the strings "0" and "1", not as booleans.
	 */
	public static final String PING_KO = "0";
	public static final String PING_OK = "1";
	
	//Init the microservice with the provided definition
	public boolean init(GtwMicroserviceDef microServiceDef);
	
	//Called from the microservice to invoke a remote plugin
	public GtwMessage manageInvokeRequest(GtwMessage message) throws InvokeException;
	
	//Called when we hadn't been able to deliver an invoke message
	public void manageUndeliveredMessage(GtwMessage message);
	
	//Request msg to the remote host and waits for the response
	public GtwMessage request(GtwMessage data, long waitMsecs);
	
	//Request call (internal use only)
	public void invoke(GtwMessage tmp) throws InvokeException;
	
	//Send a ping to verify if a remote microservice is available
	public boolean pingService(String microserviceUUID);
	
	//Destroy the microservice
	public void destroy();
	
	//Definition of this microservice
	public GtwMicroserviceDef getMicroserviceDefinition();
	
	//True while the microservice can work
	public boolean isActive();
	
	public org.slf4j.Logger getLogger();
	
	/********** LOGGING METHODS ***********/
	public void logDebug(String msg);
	public void logError(String msg);
	public void logInfo(String msg);
	public void logWarning(String msg);

}
