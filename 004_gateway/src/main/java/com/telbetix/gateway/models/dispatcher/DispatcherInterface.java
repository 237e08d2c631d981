package com.telbetix.gateway.models.dispatcher;

import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.GtwMicroserviceOutputInterface;

/**
 * Client of the hub: registration, message sending and the lookup of a registered definition.
 */
public interface DispatcherInterface extends GtwMicroserviceOutputInterface {

	public GtwMicroserviceDef getMicroserviceDefinition(String uuid);

}
