package com.telbetix.gateway.deployer.api;

import com.telbetix.gateway.commons.api.AbstractResource;

import javax.ws.rs.Path;

/**
 * The endpoints every microservice has (invoke, destroy, debug, askconfig, setconfig): the hub
 * delivers the deployer's messages to /api/services/invoke.
 */
@Path("services")
public class GtwDeployerResource extends AbstractResource {
}
