/*
 * Serves the hub's REST endpoints under the "services" path. Microservices use it to register and
 * unregister, to post messages that are written to the queue manager, and to fetch their stored
 * definition. Operators get HTML debug and configuration pages plus JSON frontend endpoints for
 * the registry, queues and statistics. The resource, deployer, config and logger frontend
 * endpoints do not do the work here: they build a request with a FUN or MAP payload routed to
 * "<target>.in", wait up to 60000 ms through HubService.request, and reshape the reply's JSON
 * payload. When the reply is null they print the one-message feedback from getJsonError. The
 * registry, the config sources and the restart flag live in the injected MicroserviceManager,
 * which is shared across requests.
 */
package com.telbetix.gateway.hub.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.api.AbstractResource;
import com.telbetix.gateway.commons.message.MessageUtilities;
import com.telbetix.gateway.commons.microprofile.GtwConfigSource;
import com.telbetix.gateway.commons.queue.HttpQueueInterface;
import com.telbetix.gateway.commons.queue.QueueManager;
import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.gateway.commons.version.ProjectVersionHelper;
import com.telbetix.gateway.hub.manager.MicroserviceManager;
import com.telbetix.gateway.hub.manager.MicroserviceRegistration;
import com.telbetix.gateway.hub.service.HubService;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.GtwMessageDeliveryException;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.fbk.FBKData;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.microprofile.config.spi.ConfigSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("services")
public class GtwHubResource extends AbstractResource {

	/**
	 * Receives the messages posted to sendmessage, and purges or removes queues for the two
	 * frontend queue endpoints.
	 */
	@Inject
	QueueManager queueManager;
	@Inject
	HttpQueueInterface httpQueue;
	@Inject
	ProjectVersionHelper projectVersion;
	/**
	 * Holds the registry of MicroserviceRegistration entries looked up by UUID, the map of config
	 * sources, and the restart flag. Registration, configuration and page endpoints all read or
	 * change it.
	 */
	@Inject
	MicroserviceManager microservicesManager;

	/**
	 * Hub-side service. It supplies this hub's own definition, the logging and statistics
	 * counters, the dashboard and list tables, and request(), which the frontend proxies use to
	 * wait for a reply from another microservice.
	 */
	@Inject
	HubService service;

	/**
	 * Converts FBKData feedback and table structures to JSON, and parses JSON back into tables,
	 * for the frontend endpoints.
	 */
	@Inject
	DataTransformer transformer;

	private static final Logger LOGGER = LoggerFactory.getLogger(GtwHubResource.class);

	/**
	 * Suffix appended to a microservice's base URL when building links to its own endpoints, such
	 * as debug, configMicroservices, microserviceListJson and askconfig.
	 */
	private static String apiPath = "/api/services";

	/**
	 * Writes the page straight to the servlet response and then returns an empty 200 Response with
	 * no entity. The HTML is therefore produced only through the writer, never through the JAX-RS
	 * return value.
	 */
	@Path("/debug")
	@GET
	public Response debug(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
		responseHttp.setContentType("text/html");
		try {
			PrintWriter out = responseHttp.getWriter();
			out.println("<html>");
			out.println("<head>");
			// The title shows this hub's own UUID, escaped because it is copied into markup.
			out.println("<title>Microservice Debug: " + escapeHtml(service.getMicroserviceDefinition().getUuid())
					+ "</title>");
			out.println("</head>");
			out.println("<body>");

			// Inherited table writer. It gets the same request host and port, as strings, that
			// writeMicroserviceTable uses below to rewrite URLs.
			writeDebugTable(out, service, requestHttp.getServerName(),
					Integer.toString(requestHttp.getServerPort()));

			writeMicroserviceTable(out, requestHttp.getServerName(),
					Integer.toString(requestHttp.getServerPort()));

			out.println("</body>");
			out.println("</html>");

			// flushBuffer commits the status, the headers and everything written so far before the
			// method returns its Response.
			responseHttp.flushBuffer();
		} catch (Exception e) {
			// Any failure while writing is only logged through the hub service, so the caller
			// still receives the 200 built below, possibly with a partial page.
			service.logError(e);
		}

		return Response.ok().build();
	}

	/**
	 * The restart flag is set before delegating, so it stays set even if the inherited handler
	 * then fails to apply the posted configuration.
	 */
	@Override
	@Path("/setconfig")
	@POST
	public Response setConfig(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {

		// If configuration is changed set microservice restart = true
		microservicesManager.setRestart(true);

		return super.setConfig(requestHttp, responseHttp);
	}

	/**
	 * Copies the registry into a TreeMap so the JSON lists entries sorted by key, independent of
	 * the iteration order of the manager's map.
	 */
	@Path("/microserviceListJson")
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	public String microserviceListJson() {
		return new Gson().toJson(new TreeMap<>(microservicesManager.getMicroservicesMap()));
	}


	/**
	 * Writes three blocks in order: the project version, a link to this hub's configMicroservices
	 * page, and one row per registered microservice followed by a link to the JSON list. Links are
	 * derived from registered URLs by swapping the text localhost for the server name the browser
	 * used and 8080 for the request's port. For example, a definition URL on localhost:8080 viewed
	 * through port 9090 links to the request host on port 9090.
	 */
	private void writeMicroserviceTable(PrintWriter out, String serverName, String port) {
		String server = "";

		// This hub's own URL, rewritten the same way, is the base for both links to this resource.
		// replaceAll treats localhost as a regex, which matches it literally.
		server = service.getMicroserviceDefinition().getUrl().trim().replaceAll("localhost", serverName);
		// replace swaps every occurrence of 8080 in the string, not only the port part.
		server = server.replace("8080", port);

		// Sme.UP Gateway version
		out.println("</br>");
		out.println("<table width=100% border=0>");
		out.println("<tr>");
		out.println("<td align=left size=20><h3>" + "Sme.UP Gateway version: " + this.projectVersion.getProjectVersion()
				+ "</h3></td>");
		out.println("</tr>");
		out.println("</table>");

		// Initial microservices configuration link
		out.println("</br>");
		out.println("<table width=100% border=0>");
		out.println("<tr>");
		// The anchor opens in a window named new, and the href is escaped because it contains the
		// request's server name.
		out.println("<td align=left size=20><h3>" + "<a target=new href=\""
				+ escapeHtml(server + apiPath + "/configMicroservices") + "\">"
				+ "Configurazione iniziale microservices" + "</a></h3></td>");
		out.println("</tr>");
		out.println("</table>");

		// Microservices list
		out.println("</br>");
		out.println("<table width=100% border=0>");
		out.println("<tr>");
		out.println("<td align=left size=20><h3>Microservice list</h3></td>");
		out.println("</tr>");
		out.println("</table>");
		out.println("<table width=50% border=1>");
		out.println("<tr>");
		out.println("<td width=30% align=left><h3>Microservice</<h3></td>");
		out.println("<td align=left><h3>Url</<h4></t3> ");
		out.println("<td align=left><h3>Active</<h4></t3> ");
		out.println("<td align=left><h3>Ready</<h4></t3> ");
		out.println("</tr>");

		// The sorted copy puts the rows in key order, matching the order of microserviceListJson.
		Map<String, MicroserviceRegistration> treeServices = new TreeMap<>(microservicesManager.getMicroservicesMap());
		for (java.util.Map.Entry<String, MicroserviceRegistration> entry : treeServices.entrySet()) {
			GtwMicroserviceDef microservice = entry.getValue().getMicroserviceDef();

			// Only the link target uses the rewritten URL. The visible cell text passed to
			// writeRow is the URL exactly as registered.
			String microserviceServer = microservice.getUrl().trim().replaceAll("localhost", serverName);
			microserviceServer = microserviceServer.replace("8080", port);

			// Each row links to that microservice's own debug page and shows its active and ready
			// flags as true or false.
			writeRow(out, microservice.getUuid(), microservice.getUrl(), microserviceServer + apiPath + "/debug",
					microservice.isActive(), microservice.isReady());
		}

		out.println("</table>");

		// Microservice list (json)
		out.println("</br>");
		out.println("<table width=100% border=0>");
		out.println("<tr>");
		out.println("<td align=left size=20><h3>" + "<a target=new href=\""
				+ escapeHtml(server + apiPath + "/microserviceListJson") + "\">"
				+ "Microservice list in json" + "</a></h3></td>");
		out.println("</tr>");
		out.println("</table>");
	}

	/**
	 * Adds the posted definition to the manager's registry. Any exception from the manager becomes
	 * a 500 whose body is the exception message. Otherwise the reply is a 200 with no body.
	 */
	@Path("/registerservice/")
	@POST
	public Response register(GtwMicroserviceDef microservice) {
		service.logDebug("Gateway receive service registration request from " + microservice.getUuid());

		Response response = null;

		try {
			microservicesManager.registerMicroservice(microservice);
		} catch (Exception e) {
			service.logError(e);
			response = buildErrorResponse(e);
		}

		// Response stays null only when registration threw nothing.
		if (response == null) {
			response = Response.ok().build();
		}

		return response;
	}

	/**
	 * Only the UUID of the posted definition is used: the registry entry with that UUID is
	 * removed, and the other fields are ignored.
	 */
	@Path("/unregisterservice/")
	@POST
	public Response unregister(GtwMicroserviceDef microservice) {
		Response response = null;

		service.logInfo("Gateway receive service unregistration request from " + microservice.getUuid());

		try {
			// Failures follow the same path as in register: they are logged and reported as a 500
			// carrying the exception message.
			microservicesManager.removeMicroservice(microservice.getUuid());
		} catch (Exception e) {
			service.logError(e);
			response = buildErrorResponse(e);
		}

		if (response == null) {
			response = Response.ok().build();
		}

		return response;
	}

	/**
	 * Writes the posted message to the queue manager and keeps the hub's event counters. A null
	 * body is accepted and answered with 200 without writing anything. Only IOException and
	 * GtwMessageDeliveryException become 500 responses; other runtime exceptions leave the method.
	 */
	@Path("/sendmessage/")
	@POST
	public Response sendMessage(GtwMessage gtwMessage) throws InterruptedException {
		Response response = null;

		if (gtwMessage != null) {

			try {
				// Event and notice messages are counted before the write. A message that then
				// fails to write is therefore counted both as incoming and as an error.
				if (MessageUtilities.isEventOrNoticeMessage(gtwMessage)) {
					// Messages from this one sender are not counted as incoming, but the queue
					// count is still refreshed. getFrom() must be non-null for event and notice
					// messages, since equals is called on it.
					if (!gtwMessage.getFrom().equals("A37-TELBETIX-DISPATCHER")) {
						service.addIncomingEvent();
					}
					service.setQueueCount();
				}

				// Messages of every kind are written here; the event check above only decides what
				// is counted.
				queueManager.writeMessage(gtwMessage);
			} catch (IOException | GtwMessageDeliveryException e)  {
				// Only event and notice messages increase the error counter on failure. Other
				// failed messages are just logged and answered 500.
				if (MessageUtilities.isEventOrNoticeMessage(gtwMessage)) {
					service.addErrorEvent();
				}

				service.logError(e);
				response = buildErrorResponse(e);
			}
		}
		if (response == null) {
			response = Response.ok().build();
		}

		return response;
	}

	/**
	 * Returns the gateway name held by the hub service as the plain response body.
	 */
	@Path("/providername")
	@GET
	public String getname() {
		return this.service.getGatewayName();
	}

	/**
	 * Returns the project version string from the helper, the same value shown on the debug page.
	 */
	@Path("/projectVersion")
	@GET
	public String getVersion() {
		return this.projectVersion.getProjectVersion();
	}

	/**
	 * Shared by register, unregister, sendMessage and registerConfiguration. It builds an HTTP 500
	 * whose entity is the exception's message; a null message leaves the 500 without an entity.
	 */
	private Response buildErrorResponse(Exception e) {
		return Response.serverError().entity(e.getMessage()).build();
	}

	/**
	 * Looks up the registered definition by the UUID in the path and serializes it with Gson. Gson
	 * writes the text null when given a null object.
	 */
	@Path("/getConfig/{id}")
	@GET
	public String getConfig(@PathParam("id") String id) {

		GtwMicroserviceDef microservice = microservicesManager.getMicroservice(id);

		return new Gson().toJson(microservice);
	}

	/**
	 * Aggregates two status checks into one JSON object with a status field of "OK" or "Error" and
	 * a microservices array. Each entry has a name, a type of CORE or OTHER, and that name's
	 * status string. For example, core statuses {a: OK} and other statuses {b: KO} give status
	 * Error with two entries, a typed CORE and b typed OTHER.
	 */
	@Path("/check")
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	public String checkMicroserviceStatus() {
		JsonArray jsonArray = new JsonArray();
		JsonObject jsonCheck = new JsonObject();
		ArrayList<String> okStatuses = new ArrayList<String>();
		okStatuses.add("OK");

		// The names to check come from the gtwMicroservice.checkCore value of this hub's
		// definition. The value is cast to String and passed unparsed to the service, which
		// returns name-to-status pairs.
		String microservices = (String) service.getMicroserviceDefinition().getOtherValues()
				.get("gtwMicroservice.checkCore");
		Map<String, String> statusMap = service.checkMicroserviceStatus(microservices);

		// Checking the values against a one-element list holding "OK" is true exactly when each
		// value equals "OK". It is also true when the map is empty, so an empty check counts as
		// OK.
		boolean status = okStatuses.containsAll(statusMap.values());

		statusMap.forEach((name, value) -> {
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("name", name);
			jsonObject.addProperty("type", "CORE");
			jsonObject.addProperty("status", value);

			jsonArray.add(jsonObject);
		});

		microservices = (String) service.getMicroserviceDefinition().getOtherValues()
				.get("gtwMicroservice.checkOther");
		statusMap = service.checkMicroserviceStatus(microservices);

		// Once the core check has failed, the other check cannot bring the status back to OK, but
		// its entries are still added to the array.
		status = status ? okStatuses.containsAll(statusMap.values()) : false;
		statusMap.forEach((name, value) -> {
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("name", name);
			jsonObject.addProperty("type", "OTHER");
			jsonObject.addProperty("status", value);

			jsonArray.add(jsonObject);
		});

		// The array holds the core entries first and then the other entries, each group in the
		// order the service's maps iterate.
		jsonCheck.addProperty("status", status ? "OK" : "Error");
		jsonCheck.add("microservices", jsonArray);
		return jsonCheck.toString();
	}

	/**
	 * Renders an HTML page listing the config sources that still need configuring, each linked to
	 * that microservice's askconfig endpoint. Unlike the JSON endpoints, it returns void and
	 * writes only to the servlet response.
	 */
	@Path("/configMicroservices")
	@GET
	public void configMicroservices(@Context HttpServletRequest requestHttp,
			@Context HttpServletResponse responseHttp) {

		Map<String, ConfigSource> map = microservicesManager.getConfigSources();

		List<ConfigSource> configList = new ArrayList<ConfigSource>();

		microservicesManager.getMicroservicesMap();

		String server = "";

		// Skip sources already configured, either by property or by the registered definition
		for (java.util.Map.Entry<String, ConfigSource> entry : map.entrySet()) {
			// A source without a gtwMicroservice.UUID property cannot be matched to a microservice
			// and is never listed.
			String id = entry.getValue().getProperties().get("gtwMicroservice.UUID");

			if (id == null) {
				continue;
			}

			String config = entry.getValue().getProperties().get("gtwMicroservice.configurated");
			// Only the exact value "1" marks a source as configured. Any other value, or no value,
			// falls through to the registry check.
			if (config != null && config.equals("1")) {
				continue;
			}

			// For a source whose UUID is registered, the registered definition's own configured
			// flag decides whether it is skipped.
			if (microservicesManager.getMicroservicesMap()
					.containsKey(entry.getValue().getProperties().get("gtwMicroservice.UUID"))) {
				GtwMicroserviceDef microserviceDef = null;
				String uuid = (String) entry.getValue().getProperties().get("gtwMicroservice.UUID");
				if (microservicesManager.getMicroservicesMap().containsKey(uuid)) {
						microserviceDef = microservicesManager.getMicroservicesMap().get(uuid)
								.getMicroserviceDef();

				}
				if (microserviceDef.isConfigurated()) {
					continue;
				}
			}
			// Sources whose UUID is not registered reach this line too, so a microservice can be
			// offered for configuration before it has registered.
			configList.add(entry.getValue());

		}

		responseHttp.setContentType("text/html");
		try {
			PrintWriter out = responseHttp.getWriter();
			out.println("<html>");
			out.println("<head>");
			out.println("<title>Microservice Configuration" + "</title>");
			out.println("</head>");
			out.println("<body>");

			// With nothing to configure, the page shows a single notice row instead of the table.
			if (configList.isEmpty()) {
				out.println("</br>");
				out.println("<table width=100% border=1>");
				out.println("<tr>");
				out.println("<td align=left size=20><h3>" + "Nessun microservice da configurare" + "</h3></td>");
				out.println("</tr>");
				out.println("</table>");
			} else {
				out.println("</br>");
				out.println("<table width=100% border=1>");
				out.println("<tr>");
				out.println("<td colspan=2 align=left size=20><h3>" + "Configurazione microservices" + "</h3></td>");
				out.println("</tr>");

				// The link is built from the source's gtwMicroservice.URL: localhost becomes the
				// request host, /api/services/askconfig is appended, and then each 8080 becomes
				// the request port. A source without that property fails here and ends in the
				// catch below.
				for (ConfigSource configSource : configList) {
					server = configSource.getProperties().get("gtwMicroservice.URL").replaceAll("localhost",
							requestHttp.getServerName());
					server += apiPath + "/askconfig";
					// This replacement runs after the path is appended, so an 8080 inside the
					// appended path would also be replaced.
					server = server.replace("8080", Integer.toString(requestHttp.getServerPort()));

					out.println("<tr>");
					out.println("<td align=left>Microservice</td>");
					// The visible text is the URL as configured, not the rewritten link.
					out.println("<td align=left><a target=\"new\" href=\"" + escapeHtml(server) + "\">"
							+ escapeHtml(configSource.getProperties().get("gtwMicroservice.URL")) + "</a></td> ");
					out.println("</tr>");
				}
				out.println("</table>");
			}

			out.println("</body>");
			out.println("</html>");

			responseHttp.flushBuffer();

		} catch (Exception e) {
			// Errors are only logged. Whatever was written before the failure may already be in
			// the buffer, and no error status is set.
			service.logError(e);
		}

	}

	/**
	 * Stores the posted key/value map as a config source under the map's gtwMicroservice.UUID
	 * value and answers with an empty 200. If building GtwConfigSource throws, the reply is a 500
	 * with the exception message and the stored sources stay unchanged.
	 */
	@Path("/registerConfiguration")
	@POST
	public Response registerConfiguration(Map<String, String> map) {
		Properties properties = new Properties();
		for (java.util.Map.Entry<String, String> entry : map.entrySet()) {
			// Properties is a Hashtable, so a null key or value in the posted map throws here,
			// before the try, and is not turned into a 500.
			properties.put(entry.getKey(), entry.getValue());
		}

		GtwConfigSource config = null;
		try {
			List<Properties> list = new ArrayList<Properties>();
			list.add(properties);
			// The source is built from a one-element list holding the copied properties, under the
			// UUID taken from the original map.
			config = new GtwConfigSource(map.get("gtwMicroservice.UUID"), list);
		} catch (Exception e) {
			service.logError(e);
			return buildErrorResponse(e);
		}

		// Stored only after the source was built. A Map put replaces any earlier source kept under
		// the same UUID.
		this.microservicesManager.getConfigSources().put(map.get("gtwMicroservice.UUID"), config);

		Response response = null;

		response = Response.ok().build();

		return response;
	}

	/**
	 * Serves the dashboard as JSON. The service builds a table for the request's host and port,
	 * and the transformer converts it. That result is then serialized again with Gson, whereas the
	 * list endpoints print the transformer's output directly. Among the shown endpoints, only this
	 * one sets the character encoding, to UTF-8.
	 */
	@Path("/frontend/hub/dashboard")
	@GET
	public void frontendDashboard(@Context HttpServletRequest requestHttp,
			@Context HttpServletResponse responseHttp) {
		// Status 200 is set before writing. An IOException later switches it to 400, which the
		// servlet container applies only if the response has not yet been committed.
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		responseHttp.setCharacterEncoding(StandardCharsets.UTF_8.name());
		try {
			responseHttp.getWriter()
					.print((new Gson().toJson(transformer
							.TelbetixTableToJson(service.getDashboard(requestHttp.getServerName(),
									Integer.toString(requestHttp.getServerPort())), false))));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			// Only IOException is caught, so runtime failures from the service or transformer
			// propagate to the JAX-RS layer instead of producing a 400.
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Same pattern as the dashboard, but it prints the transformer's result as it is and passes a
	 * null config type, where the next two endpoints pass ConfigType.A37 and ConfigType.A38.
	 */
	@Path("/frontend/hub/microserviceList")
	@GET
	public void frontendMicroserviceList(@Context HttpServletRequest requestHttp,
			@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			responseHttp.getWriter().print(transformer
					.TelbetixTableToJson(service.getMicroservicesList(null, requestHttp.getServerName(),
							Integer.toString(requestHttp.getServerPort())), false));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Microservice list for ConfigType.A37, built with the caller's host and port like the full
	 * list.
	 */
	@Path("/frontend/hub/a37MicroserviceList")
	@GET
	public void frontendA37MicroserviceList(@Context HttpServletRequest requestHttp,
			@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			responseHttp.getWriter().print(transformer.TelbetixTableToJson(
					service.getMicroservicesList(ConfigType.A37, requestHttp.getServerName(),
							Integer.toString(requestHttp.getServerPort())), false));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Microservice list for ConfigType.A38; otherwise identical to the A37 list endpoint.
	 */
	@Path("/frontend/hub/a38MicroserviceList")
	@GET
	public void frontendA38MicroserviceList(@Context HttpServletRequest requestHttp,
			@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			responseHttp.getWriter().print(transformer.TelbetixTableToJson(
					service.getMicroservicesList(ConfigType.A38, requestHttp.getServerName(),
							Integer.toString(requestHttp.getServerPort())), false));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * The queue table needs no request host, so only the response is injected.
	 */
	@Path("/frontend/hub/rabbitQueueList")
	@GET
	public void frontendRabbitQueueList(@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			responseHttp.getWriter().print(transformer.TelbetixTableToJson(service.getRabbitQueueList(), false));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Purges the queue named in the path through the queue manager and prints the FBKData feedback
	 * it returns as JSON. Because it is a GET, loading the URL is enough to purge the queue.
	 */
	@Path("/frontend/hub/queuepurge/{id}")
	@GET
	public void frontendQueuePurge(@PathParam("id") String id, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			responseHttp.getWriter().print(transformer.FBKToJson(queueManager.purgeQueue(id)));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Removes the named queue through the queue manager and prints its FBKData feedback. Like
	 * queuepurge, the action runs on a plain GET.
	 */
	@Path("/frontend/hub/queuedelete/{id}")
	@GET
	public void frontendQueueDelete(@PathParam("id") String id, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			responseHttp.getWriter().print(transformer.FBKToJson(queueManager.removeQueue(id)));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Current statistics table from the hub service, printed as table JSON.
	 */
	@Path("/frontend/hub/statisticsListNow")
	@GET
	public void frontendStatisticsListNow(@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			responseHttp.getWriter().print(transformer.TelbetixTableToJson(service.getStatisticsNow(), false));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Statistics table from getStatistics, printed as table JSON like statisticsListNow.
	 */
	@Path("/frontend/hub/statisticsList")
	@GET
	public void frontendStatisticsList(@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);

		try {
			responseHttp.getWriter().print(transformer.TelbetixTableToJson(service.getStatistics(), false));

			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Clears the statistics map and replies with a fixed confirmation.
	 */
	@Path("/frontend/hub/clearStatistics")
	@GET
	public void clearStatistics(@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		// Clearing happens before the reply is written, so the statistics are gone even if writing
		// the confirmation fails.
		service.clearStatisticsMap();
		try {
			FBKData fbk = new FBKData();
			List<TelbeTixMessage> messages = new ArrayList<TelbeTixMessage>();
			// A single feedback message with code 50, INFO gravity and mode TN. getJsonError uses
			// the same shape with code 90 and ERROR gravity.
			TelbeTixMessage message = new TelbeTixMessage(50, "INFO", "Report statistics is deleted", "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.INFO);
			messages.add(message);
			fbk.setMessages(messages);
			responseHttp.getWriter().print(transformer.FBKToJson(fbk));

			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Asks RESOURCE-MANAGER for its template list with a FUN payload. The reply payload is parsed
	 * as a JSON object, turned into a table, and converted back to table JSON for the frontend. A
	 * null reply prints the getJsonError feedback instead.
	 */
	@Path("/frontend/resource/listTemplates")
	@GET
	public void listTemplates(@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);

		try {
			// The call passes a 60000 ms limit to the hub service, so this request can take up to
			// that long to answer.
			GtwMessage response = getResponseFromFun("RESOURCE-MANAGER", "TEMPLATELIST");
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				// Only IOException is caught, so a reply payload that is not a JSON object makes
				// Gson's exception leave the method.
				jsonObject = new Gson().fromJson(response.getPayload().getValue(), JsonObject.class);
				responseHttp.getWriter().print(
						transformer.TelbetixTableToJson(transformer.JsonToTelbetixTable(jsonObject), false));
			} else {
				// The error feedback is printed through the JsonObject's toString, which produces
				// compact JSON text.
				jsonObject = getJsonError("RESOURCE-MANAGER");
				responseHttp.getWriter().print(jsonObject);
			}
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Asks RESOURCE-MANAGER to delete the template named in the path. A reply payload of exactly
	 * "OK" yields a confirmation. Any other payload yields a not-deleted error, and a null reply
	 * yields an error naming RESOURCE-MANAGER.
	 */
	@Path("/frontend/resource/deleteTemplate/{template}")
	@GET
	public void deleteTemplate(@PathParam("template") String template, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			// The template name travels as the value of the GTW.DELTMP key in a MAP payload, e.g.
			// {"GTW.DELTMP":"t1"} for template t1.
			parameters.put("GTW.DELTMP", template);

			GtwMessage response = getResponseFromMap("RESOURCE-MANAGER", parameters);

			FBKData fbk = new FBKData();

			List<TelbeTixMessage> messages = new ArrayList<TelbeTixMessage>();

			if (response != null) {
				// The comparison is exact and case-sensitive; "ok" or "OK " counts as not deleted.
				if (response.getPayload().getValue().equals("OK")) {
					TelbeTixMessage message = new TelbeTixMessage(50, "INFO", "Template " + template.trim() + " is deleted",
							"");
					message.setMode(TelbeTixMessage.Mode.TN);
					message.setGravity(TelbeTixMessage.Gravity.INFO);
					messages.add(message);
				} else {
					// Both failure messages use code 90 with ERROR gravity, like getJsonError,
					// while their type text stays INFO.
					TelbeTixMessage message = new TelbeTixMessage(90, "INFO",
							"Template " + template.trim() + " not deleted", "");
					message.setMode(TelbeTixMessage.Mode.TN);
					message.setGravity(TelbeTixMessage.Gravity.ERROR);
					messages.add(message);
				}
			} else {
				// The same text as getJsonError("RESOURCE-MANAGER") produces, but it is built here
				// so the result can go through FBKToJson together with the other branches.
				TelbeTixMessage message = new TelbeTixMessage(90, "INFO", "Error in RESOURCE-MANAGER microservice", "");
				message.setMode(TelbeTixMessage.Mode.TN);
				message.setGravity(TelbeTixMessage.Gravity.ERROR);
				messages.add(message);
			}
			fbk.setMessages(messages);

			responseHttp.getWriter().print(transformer.FBKToJson(fbk));

			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Asks DEPLOYER for the A37 plug-in list. The reply is reshaped into table JSON in the same
	 * way as listTemplates, and a null reply falls back to getJsonError.
	 */
	@GET
	@Path("/frontend/deployer/a37PluginList")
	public void a37PluginList(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			// The command key carries an empty value; the request's host and port travel alongside
			// it under the LISTHOST and LISTPORT keys.
			parameters.put("A37DEPLOY.LIST", "");
			parameters.put("A37DEPLOY.LISTHOST", requestHttp.getServerName());
			parameters.put("A37DEPLOY.LISTPORT", Integer.toString(requestHttp.getServerPort()));
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				jsonObject = new Gson().fromJson(response.getPayload().getValue(), JsonObject.class);
				responseHttp.getWriter().print(
						transformer.TelbetixTableToJson(transformer.JsonToTelbetixTable(jsonObject), false));
			} else {
				jsonObject = getJsonError("DEPLOYER");
				responseHttp.getWriter().print(jsonObject);
			}

			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the GTW.DAL command with the caller's host and port to DEPLOYER. The reply payload is
	 * printed as a parsed JSON object without table conversion. The deployer, config and logger
	 * command endpoints below repeat this shape and fall back to getJsonError on a null reply.
	 */
	@GET
	@Path("/frontend/deployer/a37DeployAll")
	public void a37DeployAll(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			// The command key has an empty value; the host and port keys share its prefix with
			// HOST and PORT appended.
			parameters.put("GTW.DAL", "");
			parameters.put("GTW.DALHOST", requestHttp.getServerName());
			parameters.put("GTW.DALPORT", Integer.toString(requestHttp.getServerPort()));
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				// A TypeToken of JsonObject yields the same Type as JsonObject.class. An empty
				// payload makes Gson return null, which the print below writes as the text null.
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			// Printed in both branches through the JsonObject's toString, which produces compact
			// JSON.
			responseHttp.getWriter().print(jsonObject);

			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the bare GTW.UAL function name as a FUN payload. No host, port or id is sent.
	 */
	@GET
	@Path("/frontend/deployer/a37UndeployAll")
	public void a37UndeployAll(@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			// A FUN payload carries only the method name as its value, unlike the MAP payloads
			// built by getResponseFromMap.
			GtwMessage response = getResponseFromFun("DEPLOYER", "GTW.UAL");
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends GTW.A37ALT with the caller's host and port to DEPLOYER and prints the parsed reply.
	 */
	@GET
	@Path("/frontend/deployer/a37CreateAllPlugins")
	public void a37CreateAllPlugins(@Context HttpServletRequest requestHttp,
			@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("GTW.A37ALT", "");
			parameters.put("GTW.A37ALTHOST", requestHttp.getServerName());
			parameters.put("GTW.A37ALTPORT", Integer.toString(requestHttp.getServerPort()));
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the bare GTW.DPA function to DEPLOYER and prints the parsed reply or the error
	 * feedback.
	 */
	@GET
	@Path("/frontend/deployer/a37DeleteAllPlugins")
	public void a37DeleteAllPlugins(@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			GtwMessage response = getResponseFromFun("DEPLOYER", "GTW.DPA");
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the configuration id from the path under GTW.DPL, together with the caller's host and
	 * port under GTW.DPLHOST and GTW.DPLPORT.
	 */
	@Path("/frontend/deployer/a37deploy/{id}")
	@GET
	public void a37Deploy(@PathParam("id") String configurationId, @Context HttpServletRequest requestHttp,
			@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			// For id c1 the payload value becomes a JSON object with GTW.DPL set to c1 and the two
			// host and port keys beside it.
			parameters.put("GTW.DPL", configurationId);
			parameters.put("GTW.DPLHOST", requestHttp.getServerName());
			parameters.put("GTW.DPLPORT", Integer.toString(requestHttp.getServerPort()));
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the configuration id under GTW.UDP only. No host or port is added, which is why the
	 * servlet request is not injected.
	 */
	@Path("/frontend/deployer/a37undeploy/{id}")
	@GET
	public void a37Undeploy(@PathParam("id") String configurationId, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("GTW.UDP", configurationId);
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the id under GTW.A37RCF with host and port. The 60000 ms limit in getResponseFromMap
	 * applies here too.
	 */
	@Path("/frontend/deployer/a37refresh/{id}")
	@GET
	public void a37Refresh(@PathParam("id") String configurationId, @Context HttpServletRequest requestHttp,
			@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("GTW.A37RCF", configurationId);
			parameters.put("GTW.A37RCFHOST", requestHttp.getServerName());
			parameters.put("GTW.A37RCFPORT", Integer.toString(requestHttp.getServerPort()));
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the id under GTW.A37PLG with the caller's host and port and prints the parsed reply.
	 */
	@Path("/frontend/deployer/a37createFromTemplate/{id}")
	@GET
	public void a37CreateFromTemplate(@PathParam("id") String configurationId, @Context HttpServletRequest requestHttp,
			@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("GTW.A37PLG", configurationId);
			parameters.put("GTW.A37PLGHOST", requestHttp.getServerName());
			parameters.put("GTW.A37PLGPORT", Integer.toString(requestHttp.getServerPort()));

			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the id under GTW.A37RPL alone and prints the parsed reply or the error feedback.
	 */
	@Path("/frontend/deployer/a37deletePlugin/{id}")
	@GET
	public void a37deletePlugin(@PathParam("id") String configurationId, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("GTW.A37RPL", configurationId);
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * A38 counterpart of a37PluginList. It sends A38DEPLOY.LIST with host and port keys and
	 * reshapes the reply into table JSON.
	 */
	@GET
	@Path("/frontend/deployer/a38PluginList")
	public void a38PluginList(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("A38DEPLOY.LIST", "");
			parameters.put("A38DEPLOY.LISTHOST", requestHttp.getServerName());
			parameters.put("A38DEPLOY.LISTPORT", Integer.toString(requestHttp.getServerPort()));
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				jsonObject = new Gson().fromJson(response.getPayload().getValue(), JsonObject.class);
				responseHttp.getWriter().print(
						transformer.TelbetixTableToJson(transformer.JsonToTelbetixTable(jsonObject), false));
			} else {
				jsonObject = getJsonError("DEPLOYER");
				responseHttp.getWriter().print(jsonObject);
			}

			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * A38 counterpart of a37DeployAll, using the GTW.A38DAL key prefix for the command, host and
	 * port.
	 */
	@GET
	@Path("/frontend/deployer/a38DeployAll")
	public void a38DeployAll(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("GTW.A38DAL", "");
			parameters.put("GTW.A38DALHOST", requestHttp.getServerName());
			parameters.put("GTW.A38DALPORT", Integer.toString(requestHttp.getServerPort()));
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);

			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the bare GTW.A38UAL function to DEPLOYER; no host, port or id is sent.
	 */
	@GET
	@Path("/frontend/deployer/a38UndeployAll")
	public void a38UndeployAll(@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			GtwMessage response = getResponseFromFun("DEPLOYER", "GTW.A38UAL");
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends GTW.A38ALT with the caller's host and port, mirroring a37CreateAllPlugins.
	 */
	@GET
	@Path("/frontend/deployer/a38CreateAllPlugins")
	public void a38CreateAllPlugins(@Context HttpServletRequest requestHttp,
			@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("GTW.A38ALT", "");
			parameters.put("GTW.A38ALTHOST", requestHttp.getServerName());
			parameters.put("GTW.A38ALTPORT", Integer.toString(requestHttp.getServerPort()));
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the bare GTW.A38DPA function, mirroring a37DeleteAllPlugins.
	 */
	@GET
	@Path("/frontend/deployer/a38DeleteAllPlugins")
	public void a38DeleteAllPlugins(@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			GtwMessage response = getResponseFromFun("DEPLOYER", "GTW.A38DPA");
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the id under GTW.A38DPL with host and port keys, mirroring a37Deploy.
	 */
	@Path("/frontend/deployer/a38deploy/{id}")
	@GET
	public void a38Deploy(@PathParam("id") String configurationId, @Context HttpServletRequest requestHttp,
			@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("GTW.A38DPL", configurationId);
			parameters.put("GTW.A38DPLHOST", requestHttp.getServerName());
			parameters.put("GTW.A38DPLPORT", Integer.toString(requestHttp.getServerPort()));
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the id under GTW.A38UDP only, mirroring a37Undeploy.
	 */
	@Path("/frontend/deployer/a38undeploy/{id}")
	@GET
	public void a38Undeploy(@PathParam("id") String configurationId, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("GTW.A38UDP", configurationId);
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the id under GTW.A38RCF with host and port keys, mirroring a37Refresh.
	 */
	@Path("/frontend/deployer/a38refresh/{id}")
	@GET
	public void a38Refresh(@PathParam("id") String configurationId, @Context HttpServletRequest requestHttp,
			@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("GTW.A38RCF", configurationId);
			parameters.put("GTW.A38RCFHOST", requestHttp.getServerName());
			parameters.put("GTW.A38RCFPORT", Integer.toString(requestHttp.getServerPort()));
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the id under GTW.A38PLG with host and port keys, mirroring a37CreateFromTemplate.
	 */
	@Path("/frontend/deployer/a38createFromTemplate/{id}")
	@GET
	public void a38CreateFromTemplate(@PathParam("id") String configurationId, @Context HttpServletRequest requestHttp,
			@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("GTW.A38PLG", configurationId);
			parameters.put("GTW.A38PLGHOST", requestHttp.getServerName());
			parameters.put("GTW.A38PLGPORT", Integer.toString(requestHttp.getServerPort()));
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the id under GTW.A38RPL only, mirroring a37deletePlugin.
	 */
	@Path("/frontend/deployer/a38deletePlugin/{id}")
	@GET
	public void a38deletePlugin(@PathParam("id") String configurationId, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("GTW.A38RPL", configurationId);
			GtwMessage response = getResponseFromMap("DEPLOYER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("DEPLOYER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the bare GTW.DEL function to CONFIG-MANAGER. A null reply prints the feedback naming
	 * CONFIG-MANAGER rather than DEPLOYER.
	 */
	@Path("/frontend/config/a37deleteAllConfigs")
	@GET
	public void deleteAllA37Configs(@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			GtwMessage response = getResponseFromFun("CONFIG-MANAGER", "GTW.DEL");
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("CONFIG-MANAGER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the bare GTW.RFH function to CONFIG-MANAGER and prints the parsed reply.
	 */
	@Path("/frontend/config/a37updateAllConfigs")
	@GET
	public void updateAllA37Configs(@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			GtwMessage response = getResponseFromFun("CONFIG-MANAGER", "GTW.RFH");
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("CONFIG-MANAGER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the bare GTW.A38DEL function to CONFIG-MANAGER, the A38 counterpart of the A37 delete.
	 */
	@Path("/frontend/config/a38deleteAllConfigs")
	@GET
	public void deleteAllA38Configs(@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			GtwMessage response = getResponseFromFun("CONFIG-MANAGER", "GTW.A38DEL");
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("CONFIG-MANAGER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the bare GTW.A38RFH function to CONFIG-MANAGER, the A38 counterpart of the A37 update.
	 */
	@Path("/frontend/config/a38updateAllConfigs")
	@GET
	public void updateAllA38Configs(@Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			GtwMessage response = getResponseFromFun("CONFIG-MANAGER", "GTW.A38RFH");
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("CONFIG-MANAGER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}


	/**
	 * Asks LOGGER for its list, sending GTW.LOGLIST with the caller's host and port. Like the
	 * plug-in lists, the reply is reshaped into table JSON.
	 */
	@Path("/frontend/logger/logList")
	@GET
	public void logList(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("GTW.LOGLIST", "");
			parameters.put("GTW.LOGLISTHOST", requestHttp.getServerName());
			parameters.put("GTW.LOGLISTPORT", Integer.toString(requestHttp.getServerPort()));
			GtwMessage response = getResponseFromMap("LOGGER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				jsonObject = new Gson().fromJson(response.getPayload().getValue(), JsonObject.class);
				responseHttp.getWriter().print(
						transformer.TelbetixTableToJson(transformer.JsonToTelbetixTable(jsonObject), false));
			} else {
				jsonObject = getJsonError("LOGGER");
				responseHttp.getWriter().print(jsonObject);
			}

			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends the id from the path under GTW.DELLOG to LOGGER and prints the parsed reply. A null
	 * reply prints the feedback naming LOGGER.
	 */
	@Path("/frontend/logger/deleteLogFile/{id}")
	@GET
	public void deleteLogFile(@PathParam("id") String configurationId, @Context HttpServletResponse responseHttp) {
		responseHttp.setStatus(HttpServletResponse.SC_OK);
		responseHttp.setContentType(MediaType.APPLICATION_JSON);
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("GTW.DELLOG", configurationId);
			GtwMessage response = getResponseFromMap("LOGGER", parameters);
			JsonObject jsonObject = new JsonObject();
			if (response != null) {
				String json = response.getPayload().getValue();
				Type typeOfHashMap = new TypeToken<JsonObject>() {
				}.getType();
				jsonObject = new Gson().fromJson(json, typeOfHashMap);
			} else {
				jsonObject = getJsonError("LOGGER");
			}
			responseHttp.getWriter().print(jsonObject);
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			LOGGER.error("", e);
		}
	}

	/**
	 * Builds a request from this hub's UUID to the target's routing key with a FUN payload holding
	 * the method name, then waits through the hub service with a 60000 ms limit. The parameter
	 * named UUID is the target microservice's id, such as DEPLOYER. The reply is returned
	 * unchanged, and callers fall back to getJsonError when it is null.
	 */
	private GtwMessage getResponseFromFun(String UUID, String method) {
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(this.service.getMicroserviceDefinition().getUuid());
		// The target's ".in" suffix forms the routing key; for DEPLOYER it is DEPLOYER.in.
		gtwMessage.setRoutingKey(UUID + ".in");
		PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, method);
		gtwMessage.setPayload(responsePayload);

		GtwMessage response = this.service.request(gtwMessage, 60000L);
		return response;
	}

	/**
	 * Works like getResponseFromFun, but the payload is a MAP whose value is the parameter map
	 * serialized by Gson into one JSON object. The endpoints use it whenever they must send an id,
	 * a host or a port along with the command key.
	 */
	private GtwMessage getResponseFromMap(String UUID, Map<String, String> parameters) {
		GtwMessage iotMessage = new GtwMessage();
		PayloadObject responsePayload = null;
		iotMessage = new GtwMessage();
		iotMessage.setFrom(this.service.getMicroserviceDefinition().getUuid());
		iotMessage.setRoutingKey(UUID + ".in");
		// HashMap order is not fixed, so the keys may appear in any order inside the serialized
		// object.
		responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(parameters));
		iotMessage.setPayload(responsePayload);
		// as long as getResponseFromFun: the deployer's refresh of an external plug-in alone
		// waits 40 s for it to stop
		GtwMessage response = this.service.request(iotMessage, 60000L);
		return response;
	}

	/**
	 * Wraps a single ERROR feedback message naming the target, e.g. "Error in DEPLOYER
	 * microservice", into FBKData and converts it with the transformer. Frontend endpoints print
	 * this JSON when a request returns null.
	 */
	private JsonObject getJsonError(String UUID) {
		JsonObject jsonObject = new JsonObject();
		FBKData fbk = new FBKData();
		List<TelbeTixMessage> messages = new ArrayList<TelbeTixMessage>();
		TelbeTixMessage message = new TelbeTixMessage(90, "INFO", "Error in " + UUID + " microservice", "");
		message.setMode(TelbeTixMessage.Mode.TN);
		message.setGravity(TelbeTixMessage.Gravity.ERROR);
		messages.add(message);
		fbk.setMessages(messages);
		jsonObject = transformer.FBKToJson(fbk);
		return jsonObject;
	}

	/**
	 * Writes one table row: an escaped key, the value either as plain text or as an escaped
	 * anchor, then the active and ready flags printed as true or false.
	 */
	private void writeRow(PrintWriter out, String key, String value, String link, boolean active, boolean ready) {
		out.println("<tr>");
		out.println("<td align=left>" + escapeHtml(key) + "</td>");
		// An empty link prints the value as plain text. writeMicroserviceTable always passes a
		// non-empty debug link, so its rows are always anchors.
		if (link.equals(""))
			out.println("<td align=left>" + escapeHtml(value) + "</td> ");
		else {
			out.println("<td align=left><a target=\"new\" href=\"" + escapeHtml(link) + "\">" + escapeHtml(value)
					+ "</a></td> ");
		}
		out.println("<td align=left>" + active + "</td>");
		out.println("<td align=left>" + ready + "</td>");
		out.println("</tr>");

	}

	/**
	 * Escapes & first so the entities added by the later replacements are not escaped again.
	 * String.valueOf turns null into the text null instead of throwing. For example, the input a<b
	 * & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
