package com.telbetix.gateway.commons.microservice.impl;

import com.telbetix.gateway.commons.microservices.MicroservicesUtilities;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.util.LinkedList;

/**
 * Base of the A37 event dispatchers. It registers as "<uuid>_EVT", bound to "<uuid>_EVT.in" and to
 * every A37 event ("#.a37"), then lets the dispatcher start its connector.
 */
public abstract class EventDispatcherMicroserviceImpl extends MicroserviceImpl {

	/**
	 * Starts the dispatcher's connector with the event definition.
	 */
	public abstract boolean postDispatcherInit(GtwMicroserviceDef gtwMicroserviceDef);

	@Override
	public boolean init(GtwMicroserviceDef gtwMicroserviceDef) {
		GtwMicroserviceDef eventMicroserviceDef = MicroservicesUtilities.cloneMicroserviceDef(gtwMicroserviceDef);
		eventMicroserviceDef.setUuid(gtwMicroserviceDef.getUuid() + "_EVT");
		LinkedList<String> bindingKeys = new LinkedList<>();
		bindingKeys.add(eventMicroserviceDef.getUuid() + ".in");
		bindingKeys.add("#.a37");
		eventMicroserviceDef.setBindingKeys(bindingKeys);
		eventMicroserviceDef.setA37EventConsumer(true);

		boolean result = super.init(eventMicroserviceDef);
		if (result) {
			result = postDispatcherInit(eventMicroserviceDef);
		}
		return result;
	}
}
