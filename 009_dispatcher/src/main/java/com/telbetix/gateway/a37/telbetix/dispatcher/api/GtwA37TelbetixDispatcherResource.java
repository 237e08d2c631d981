/*
 * Exposes REST endpoints under "services". One passes a function string straight to the AS400
 * connector and returns its XML. The other two read the event service's shared counters and can
 * reset them.
 */
package com.telbetix.gateway.a37.telbetix.dispatcher.api;

import com.telbetix.gateway.a37.telbetix.dispatcher.connector.A37Connector;
import com.telbetix.gateway.a37.telbetix.dispatcher.service.A37TelbetixDispatcherEventService;
import com.telbetix.gateway.a37.telbetix.dispatcher.service.A37TelbetixDispatcherService;
import com.telbetix.gateway.commons.api.AbstractResource;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * Resources of A37 TelbeTix dispatcher interface.
 */
@Path("services")
public class GtwA37TelbetixDispatcherResource extends AbstractResource {

	@Inject
	A37Connector as400;
	@Inject
	A37TelbetixDispatcherService service;
	@Inject
	A37TelbetixDispatcherEventService evtService;

	/**
	 * Executes a function on the AS400 system.
	 * 
	 * @param inputFun the function to execute.
	 * @return the XML response of the function.
	 */
	@Path("/fun")
	@POST
	public String funExecutor(String inputFun) {
		service.logDebug("Execute fun "+inputFun);
		// The connector returns an empty string when the call fails, so the caller gets "" rather
		// than an error.
		String xml = as400.invoke(inputFun);
		return xml;
	}

	@Path("/getcounter/{clear}")
	@GET
	public long getCounter(@PathParam("clear") String clear) {
		// The count is read before any reset, so clear "1" returns the total so far and restarts
		// counting from zero.
		long consumed = evtService.getConsumed();
		if (clear.equals("1")) {
			evtService.clearConsumed();
		}
		return consumed;
	}

	@Path("/getcounteras/{clear}")
	@GET
	public long getCounterAS(@PathParam("clear") String clear) {
		// This is the longest single AS400 call time recorded, not a sum.
		long as400 = evtService.getAs400Time();
		if (clear.equals("1")) {
			evtService.clearAs400Time();
		}
		return as400;

	}
}
