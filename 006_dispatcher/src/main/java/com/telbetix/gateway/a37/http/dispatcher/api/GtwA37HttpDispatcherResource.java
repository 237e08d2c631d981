/*
 * Exposes a JAX-RS root at the services path that injects the dispatcher service and its event
 * service, but declares no request methods of its own.
 */
package com.telbetix.gateway.a37.http.dispatcher.api;

import com.telbetix.gateway.a37.http.dispatcher.service.A37HttpDispatcherEventService;
import com.telbetix.gateway.a37.http.dispatcher.service.A37HttpDispatcherService;
import com.telbetix.gateway.commons.api.AbstractResource;

import javax.inject.Inject;
import javax.ws.rs.Path;

@Path("services")
public class GtwA37HttpDispatcherResource extends AbstractResource {

  @Inject
  A37HttpDispatcherService service;

  @Inject
  A37HttpDispatcherEventService evtService;

}
