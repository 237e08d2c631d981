/*
 * Main dispatcher microservice. init runs the base MicroserviceImpl setup and, only if that
 * succeeds, initialises the injected event service with the resulting definition. destroy removes
 * the event service and then the base service, but only when the definition is marked configured.
 * manageInvokeRequest accepts every payload type, and each branch returns an empty GtwMessage.
 * getProviderName asks the hub for the provider name and caches the first non-null answer.
 */
package com.telbetix.gateway.a37.mqtt.dispatcher.service;

import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.InvokeException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A37MqttDispatcherService extends MicroserviceImpl {

	@Inject
	A37MqttDispatcherEventService eventService;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(A37MqttDispatcherService.class);
	/**
	 * An empty string means not fetched yet; getProviderName keeps asking until a value is stored.
	 */
	private String providerName = "";

	@Override
	public boolean init(GtwMicroserviceDef gtwMicroserviceDef) {

		// On failure the event service is never initialised and false propagates to the caller.
		if (!super.init(gtwMicroserviceDef)) {
			return false;
		}
		
		// Passes the definition built by super.init rather than the raw argument.
		this.eventService.init( this.getMicroserviceDefinition());
		
		return true;
	}
	
	@Override
	public void destroy() {
		// The guard makes destroy after a failed or skipped configuration do nothing.
		if (this.getMicroserviceDefinition().isConfigurated()) {
			this.eventService.destroy();
			super.destroy();
		}
	}

	public GtwMessage manageInvokeRequest(GtwMessage requestMsg) throws InvokeException {
		PayloadObject payload = requestMsg.getPayload();

		GtwMessage response = null;

		// Same dispatch shape as the event service, but with no branch doing work here.
		switch (payload.getType()) {
		  case TXT: response = this.manageTxtRequest(requestMsg);
		  break;
		  case FUN: response = this.manageFunRequest(requestMsg);
		  break;
		  case EVT: response = this.manageEvtRequest(requestMsg);
		  break;
		  case NOT: response = this.manageNotRequest(requestMsg);
		  break;	  
		  case MAP: response = this.manageMapRequest(requestMsg);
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

	public Logger getLogger() {
		return LOGGER;
	}
	
	public String getProviderName(){
		// On the first call a FUN request for PROVIDER.NAME goes to HUB.in. If the reply value is
		// "acme", it is stored and later calls return "acme" without asking. A null reply or null
		// value returns "" and leaves the cache empty, so the next call asks again.
		if (this.providerName.isEmpty()) {
			GtwMessage gtwMessage = new GtwMessage();
			gtwMessage.setFrom(this.getMicroserviceDefinition().getUuid());
			gtwMessage.setRoutingKey("HUB.in");
			PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, "PROVIDER.NAME");
			gtwMessage.setPayload(responsePayload);
			GtwMessage response = this.request(gtwMessage); 
			if (response == null) {
				return "";
			}
			if (response.getPayload() == null || response.getPayload().getValue() == null) {
				return "";
			}
			this.providerName = response.getPayload().getValue();	
		}
		return this.providerName;
	}


}
