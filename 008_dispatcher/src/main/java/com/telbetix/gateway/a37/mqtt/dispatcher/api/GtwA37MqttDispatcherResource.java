/*
 * Declares the services path and injects the dispatcher service and event service, but declares no
 * resource methods of its own.
 */
package com.telbetix.gateway.a37.mqtt.dispatcher.api;

import com.telbetix.gateway.a37.mqtt.dispatcher.service.A37MqttDispatcherEventService;
import com.telbetix.gateway.a37.mqtt.dispatcher.service.A37MqttDispatcherService;
import com.telbetix.gateway.commons.api.AbstractResource;

import javax.inject.Inject;
import javax.ws.rs.Path;

@Path("services")
public class GtwA37MqttDispatcherResource extends AbstractResource {

	@Inject
	A37MqttDispatcherService service;

	@Inject
	A37MqttDispatcherEventService evtService;

}
