/*
 * Serves the REST endpoints that every microservice shares, looking up the current
 * MicroserviceImpl through the injected Utilities on each request instead of keeping it. invoke,
 * destroy and setconfig first check that the parts they need exist, answer 503 when they don't,
 * and otherwise hand the request to the service. debug and askconfig build HTML through writePage,
 * which writes the page frame and lets a callback fill the body. The debug page links to the
 * askconfig form, and submitting that form posts back to setconfig. Each value written into the
 * HTML first goes through escape.
 */
package com.telbetix.gateway.commons.api;

import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.commons.utilities.Utilities;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.InvokeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Base of the microservices' REST resources: the endpoints that the hub and the frontend call on
 * every microservice (invoke, destroy, debug, askconfig, setconfig). The microservice is the
 * application's MicroserviceImpl bean.
 */
public abstract class AbstractResource {

	@Inject
	protected Utilities utilities;

	/**
	 * Message delivered by the hub. 503 while the microservice is not ready.
	 */
	@POST
	@Path("/invoke")
	public Response invoke(GtwMessage invokeInput) {
		// The service is fetched on every call, so one that doesn't exist yet gives a 503 instead
		// of a NullPointerException.
		MicroserviceImpl service = utilities.selectService();
		if (service == null || service.getMicroserviceDefinition() == null
				|| !service.getMicroserviceDefinition().isReady()) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
		}
		try {
			// Only InvokeException is caught; it is logged by the service and answered with 500,
			// while other exceptions go up to the JAX-RS runtime.
			service.invoke(invokeInput);
		} catch (InvokeException e) {
			service.logError(e);
			return Response.serverError().build();
		}
		return Response.ok().build();
	}

	/**
	 * Stops the microservice: it unregisters from the hub.
	 */
	@POST
	@Path("/destroy")
	public Response destroy(GtwMessage input) {
		MicroserviceImpl service = utilities.selectService();
		// A definition is needed but readiness is not, so a microservice that never registered can
		// still be stopped.
		if (service == null || service.getMicroserviceDefinition() == null) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
		}
		service.destroy();
		return Response.ok().build();
	}

	@GET
	@Path("/debug")
	public Response debug(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
		// There is no null check here, because writeDebugTable and uuid both accept a null
		// service.
		MicroserviceImpl service = utilities.selectService();
		// The page is written straight to the servlet response; the returned Response carries only
		// the status, with no entity.
		return writePage(responseHttp, "Microservice Debug: " + uuid(service), out -> writeDebugTable(out, service,
				requestHttp.getServerName(), Integer.toString(requestHttp.getServerPort())));
	}

	/**
	 * Form with the microservice's configuration, posted to setconfig.
	 */
	@GET
	@Path("/askconfig")
	public Response askConfig(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
		MicroserviceImpl service = utilities.selectService();
		return writePage(responseHttp, "Microservice Configuration: " + uuid(service),
				out -> writeConfigTable(out, service, requestHttp.getServerName()));
	}

	/**
	 * The whole page is written and flushed on the servlet writer before the JAX-RS Response is
	 * returned, and an IOException from the writer gives 500.
	 */
	private Response writePage(HttpServletResponse responseHttp, String title, Consumer<PrintWriter> body) {
		responseHttp.setContentType("text/html");
		try {
			PrintWriter out = responseHttp.getWriter();
			out.println("<html><head><title>" + escape(title) + "</title></head><body>");
			body.accept(out);
			out.println("</body></html>");
			responseHttp.flushBuffer();
		} catch (IOException e) {
			return Response.serverError().build();
		}
		return Response.ok().build();
	}

	/**
	 * Saves the posted configuration and restarts the microservice with it.
	 */
	@POST
	@Path("/setconfig")
	public Response setConfig(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
		MicroserviceImpl service = utilities.selectService();
		// This checks the config source, not the definition or its ready flag, so a configuration
		// can be saved before the microservice registers.
		if (service == null || service.getConfigSource() == null) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
		}
		// The parameter map holds every form field, including the hidden fields that
		// writeConfigRow adds for values that can't be edited.
		service.setConfig(requestHttp.getParameterMap());
		return Response.ok("Configuration saved: " + uuid(service)).build();
	}

	/**
	 * Table of the microservice definition with a link to its configuration form.
	 */
	protected void writeDebugTable(PrintWriter out, MicroserviceImpl service, String serverName, String port) {
		// With no service or no definition, the method prints only the heading and "Microservice
		// not initialized".
		GtwMicroserviceDef def = service == null ? null : service.getMicroserviceDefinition();
		out.println("<table width=100% border=0><tr><td align=left size=20><h3>Microservice: " + escape(uuid(service))
				+ "</h3></td></tr></table>");
		if (def == null) {
			out.println("<p>Microservice not initialized</p>");
			return;
		}
		out.println("<table width=50% border=1>");
		writeDebugRow(out, "Url", def.getUrl());
		writeDebugRow(out, "Routing key", def.getRoutingKey());
		// The binding keys are joined with single spaces into one cell.
		writeDebugRow(out, "Binding keys", String.join(" ", def.getBindingKeys()));
		writeDebugRow(out, "Configurated", String.valueOf(def.isConfigurated()));
		writeDebugRow(out, "A37", String.valueOf(def.isA37Plugin()));
		writeDebugRow(out, "A38", String.valueOf(def.isA38Plugin()));
		writeDebugRow(out, "Delocalized", String.valueOf(def.isDelocalized()));
		// Active is read from the service, not from the definition.
		writeDebugRow(out, "Active", String.valueOf(service.isActive()));
		writeDebugRow(out, "Ready", String.valueOf(def.isReady()));
		// Copying the extra values into a TreeMap sorts the rows by key, whatever order the
		// definition's map has.
		for (Map.Entry<String, String> value : new TreeMap<String, String>(def.getOtherValues()).entrySet()) {
			writeDebugRow(out, value.getKey(), value.getValue());
		}
		out.println("</table>");
		String url = def.getUrl() == null ? "" : def.getUrl().replaceAll("localhost", serverName).replace("8080", port);
		out.println("<p><a target=new href=\"" + escape(url + "/api/services/askconfig") + "\">Configuration</a></p>");
	}

	private void writeDebugRow(PrintWriter out, String key, String value) {
		out.println("<tr><td align=left>" + escape(key) + "</td><td align=left>" + escape(value) + "</td></tr>");
	}

	/**
	 * Form of the microservice's configuration; a microservice may show its values otherwise.
	 */
	public void writeConfigTable(PrintWriter out, MicroserviceImpl service, String serverName) {
		GtwMicroserviceDef def = service == null ? null : service.getMicroserviceDefinition();
		if (def == null) {
			out.println("<p>Microservice not initialized</p>");
			return;
		}
		// The relative action resolves next to ".../askconfig", so the form posts to
		// ".../setconfig" on the same resource.
		out.println("<form action=\"setconfig\" method=\"POST\">");
		out.println("<table width=100% border=0>");
		out.println("<tr><td align=left><h3>Configurable properties for microservice: " + escape(def.getUuid())
				+ "</h3></td></tr>");
		out.println("</table>");
		out.println("<table width=100% border=0>");
		out.println("<tr><td align=left><h3>Key</h3></td><td align=left><h3>Value</h3></td></tr>");

		// Id and routing key are shown read-only but still posted under their gtwMicroservice.*
		// names; only the URL and the extra values can be edited.
		writeConfigRow(out, "Id", "gtwMicroservice.UUID", def.getUuid(), false);
		writeConfigRow(out, "Url", "gtwMicroservice.URL", def.getUrl(), true);
		writeConfigRow(out, "Routing key", "gtwMicroservice.routingKey", def.getRoutingKey(), false);
		// Binding keys are numbered from 1: keys ["a.in", "#.a37"] become the fields
		// gtwMicroservice.bindingKey1 and gtwMicroservice.bindingKey2.
		int i = 1;
		for (String key : def.getBindingKeys()) {
			writeConfigRow(out, "BindingKey" + i, "gtwMicroservice.bindingKey" + i, key, false);
			i++;
		}
		for (Map.Entry<String, String> value : new TreeMap<String, String>(def.getOtherValues()).entrySet()) {
			// Each extra value uses its own key as both label and field name, so setconfig
			// receives it under that same key.
			writeConfigRow(out, value.getKey(), value.getKey(), value.getValue(), true);
		}
		out.println("<tr><td></td><td><input type=\"submit\" value=\"Submit\"></td></tr>");
		out.println("</table>");
		out.println("</form>");
	}

	/**
	 * One row of the configuration form. A value that can't be edited is still posted.
	 */
	protected void writeConfigRow(PrintWriter out, String label, String key, String value, boolean editable) {
		// Null is turned into an empty string here, because escape would otherwise print the text
		// "null".
		String text = value == null ? "" : value;
		out.println("<tr>");
		out.println("<td align=left>" + escape(label) + "</td>");
		if (editable) {
			out.println("<td align=left><input type=\"text\" size=\"80\" name=\"" + escape(key) + "\" value=\""
					+ escape(text) + "\"></td>");
		} else {
			out.println("<td align=left>" + escape(text) + "<input type=\"hidden\" name=\"" + escape(key)
					+ "\" value=\"" + escape(text) + "\"></td>");
		}
		out.println("</tr>");
	}

	/**
	 * This returns "" when there is no service or no definition, so page titles can still be
	 * built.
	 */
	private static String uuid(MicroserviceImpl service) {
		return service == null || service.getMicroserviceDefinition() == null ? ""
				: service.getMicroserviceDefinition().getUuid();
	}

	/**
	 * "&" is replaced first so the entities added by the later replacements aren't escaped a
	 * second time. String.valueOf turns null into the text "null", which can appear in debug rows.
	 */
	private static String escape(String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
