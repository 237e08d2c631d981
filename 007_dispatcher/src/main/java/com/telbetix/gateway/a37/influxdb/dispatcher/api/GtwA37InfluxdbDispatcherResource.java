/*
 * Binds the services path and injects the dispatcher service and the event service; the class
 * itself declares no resource methods.
 */
package com.telbetix.gateway.a37.influxdb.dispatcher.api;

import com.telbetix.gateway.a37.influxdb.dispatcher.service.A37InfluxdbDispatcherEventService;
import com.telbetix.gateway.a37.influxdb.dispatcher.service.A37InfluxdbDispatcherService;
import com.telbetix.gateway.commons.api.AbstractResource;

import javax.inject.Inject;
import javax.ws.rs.Path;

/**
 * Influxdb dispatcher services API
 *
 */
@Path("services")
public class GtwA37InfluxdbDispatcherResource extends AbstractResource {

    @Inject
    A37InfluxdbDispatcherService service;
    @Inject
    A37InfluxdbDispatcherEventService evtService;

}
