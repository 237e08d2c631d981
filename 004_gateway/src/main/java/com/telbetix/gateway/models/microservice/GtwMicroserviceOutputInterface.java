package com.telbetix.gateway.models.microservice;

import com.telbetix.gateway.models.message.GtwMessage;

import java.io.IOException;

/**
 * Output side of a microservice towards the hub: registration and message sending.
 */
public interface GtwMicroserviceOutputInterface {

	public boolean registerMicroservice(GtwMicroserviceDef microserviceDef);

	public boolean unregisterMicroservice(GtwMicroserviceDef microserviceDef) throws IOException;

	public boolean sendMessage(GtwMessage message) throws IOException;

}
