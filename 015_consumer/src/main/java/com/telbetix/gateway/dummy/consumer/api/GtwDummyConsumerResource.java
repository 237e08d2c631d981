/*
 * Exposes two GET endpoints under services that read and reset the event store held by
 * DummyConsumerManager. getEventId echoes back the requested id only when a message has been
 * stored under it, and clearEventMap empties that store.
 */
package com.telbetix.gateway.dummy.consumer.api;

import com.telbetix.gateway.commons.api.AbstractResource;
import com.telbetix.gateway.dummy.consumer.service.DummyConsumerManager;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path(value = "services")
public class GtwDummyConsumerResource extends AbstractResource {

    @Inject
    DummyConsumerManager manager;

    @GET
    @Path(value = "/getEventId")
    public String getEventId(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
        String eventIdStored = "";
        String eventId = requestHttp.getParameter("eventId");
        // A missing eventId query parameter yields an empty string, and returning early also keeps
        // null out of the TreeMap lookup, which would throw on a null key.
        if (eventId == null) return eventIdStored;

        if (manager.getEventId(eventId) != null) {
            eventIdStored = eventId;
        }
        return eventIdStored;
    }

    @GET
    @Path(value = "/clearEventMap")
    public Response clearEventMap() {
        manager.clearEventMap();
        return Response.ok().build();
    }

}
