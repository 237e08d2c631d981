package com.telbetix.gateway.telbetix.adapter.api;

import com.telbetix.gateway.commons.api.AbstractResource;

import javax.ws.rs.Path;

/**
 * The endpoints of every service (invoke, destroy, debug, askconfig, setconfig); the adapter's jobs
 * are messages.
 */
@Path("services")
public class GtwTelbetixAdapterResource extends AbstractResource {
}
