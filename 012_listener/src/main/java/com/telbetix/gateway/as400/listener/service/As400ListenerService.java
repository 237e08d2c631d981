/*
 * Runs the AS400 listener as a gateway microservice. init starts the injected AS400Listener
 * asynchronously and keeps its Future. destroy cancels that Future, asks the listener to stop for
 * the same service uuid, waits five seconds and then tears down the base microservice. Incoming
 * invoke requests are routed by payload type to one handler per type. A process-wide count of
 * outgoing transactions, guarded by the class lock, and a connection check on the shared
 * AS400Server let other components read the service state.
 */
package com.telbetix.gateway.as400.listener.service;

import com.telbetix.gateway.as400.listener.connector.AS400Listener;
import com.telbetix.gateway.as400.listener.connector.AS400Server;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class As400ListenerService extends MicroserviceImpl {

	public final static String FREE_TEXT_START = "_$_STXT_$_";
	public final static String FREE_TEXT_END = "_$_ETXT_$_";
	/**
	 * Static, so one count is shared by every instance of the service; all access goes through the
	 * class-level lock in the three methods below.
	 */
	private static long outgoing = 0;
	private static final Logger LOGGER = LoggerFactory.getLogger(As400ListenerService.class);

	@EJB
	AS400Listener listener;
	
	@Inject
	AS400Server as400Server;
	
	Future<Boolean> future;
	
	@Resource
	private SessionContext sessionContext;
	
	
	@Override
	public boolean init(GtwMicroserviceDef microserviceDef) {
		// Base initialisation must succeed first; otherwise the listener is never started and
		// false is returned to the caller.
		if (!super.init(microserviceDef))
			return false;
		// The returned Future is kept so destroy can cancel the running listener.
		future = listener.startListen(sessionContext,as400Server,microserviceDef.getUuid());
		return true;
	}

	
	@Override
	public void destroy() {
		// ignore
		try {			
			// Any exception here is swallowed, including a null future when init failed or was
			// never called, so the stop call and base teardown below still run.
			this.future.cancel(true);
		} catch (Exception e) {}
		
		// Stops the listener for the uuid that was passed at init. The fixed five-second sleep
		// afterwards delays base teardown, and an interrupt just ends the wait early.
		listener.stopListen(as400Server,getMicroserviceDefinition().getUuid());
		// wait
		try{Thread.sleep(5000);}catch(InterruptedException ie){}
	
		super.destroy();
	}
	
	public GtwMessage manageInvokeRequest(GtwMessage requestMsg) {
		PayloadObject payload = requestMsg.getPayload();
		GtwMessage response = null;
		// Dispatch on payload type; any type not listed here falls to default and gets an empty
		// GtwMessage.
		switch (payload.getType()) {
		case TXT:
			response = manageTxtRequest(requestMsg);
			break;
		case FUN:
			response = manageFunRequest(requestMsg);
			break;
		case EVT:
			response = manageEvtRequest(requestMsg);
			break;
		case NOT:
			response = manageNotRequest(requestMsg);
			break;
		case MAP:
			response = manageMapRequest(requestMsg);
			break;
		default:
			response = new GtwMessage();
			break;
		}
		return response;
	}
	
	private GtwMessage manageTxtRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		
		return response;
	}
	
	private GtwMessage manageFunRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		return response;
	}
	
	private GtwMessage manageEvtRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		return response;
	}
	
	private GtwMessage manageNotRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		return response;
	}
	
	private GtwMessage manageMapRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		return response;
	}
	
	
	
	/**
	 * Use used to clear transactions counter to keep state. 
	 */
	public void clearOutgoing() {
		synchronized (As400ListenerService.class) {
			outgoing = 0;
		}
	}
	
	/**
	 * Used to add one to transactions counter to keep state.
	 */
	public void addOutgoing() {
		synchronized (As400ListenerService.class) {
			outgoing++;
		}
	}

	/**
	 * Return number of outgoing transactions.
	 */
	public long getOutgoing() {
		synchronized (As400ListenerService.class) {
			return outgoing;
		}
	}
	
	/**
	 * Check if as400 is active or not
	 */
	public boolean isActive() {
		boolean result = false;
		// Active means only that the server currently holds an AS400 connection object; no call to
		// the system is made.
		if(as400Server.getAS400()!=null) {
			result = true;
		}
		return result;
	}

	/**
	 * Return logger.
	 * 
	 * @return Logger di classe
	 */
	public org.slf4j.Logger getLogger() {
		return LOGGER;
	}

}
