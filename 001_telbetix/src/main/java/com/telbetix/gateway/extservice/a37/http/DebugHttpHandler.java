/*
 * Builds an HTML debug page for the plugin's microservice definition, showing its properties,
 * status flags and links to the JSON, openapi and Swagger endpoints. handle, writeStandardTable
 * and writeRow build the page step by step in the shared response field. handle is synchronized,
 * so requests running on different pool threads cannot mix their text in that field.
 * setPluginWrapper must be called before the first request, since every step reads the definition
 * from the wrapper.
 */
package com.telbetix.gateway.extservice.a37.http;

import com.telbetix.gateway.extservice.a37.ExtA37PluginWrapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;

/**
 * Serves an HTML debug page for the external microservice
 */
@ApplicationScoped
public class DebugHttpHandler implements HttpHandler {

	ExtA37PluginWrapper pluginWrapper;
	/**
	 * Holds the page being built. handle resets it at the start of each request, and the helper
	 * methods append to it.
	 */
	String response = "";

	public static final String apiPath = "/api/services/";

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		int responseCode = 200;
		response = "<html>" + "<head>" + "<title>Microservice Debug: " + pluginWrapper.getMicroserviceDefinition().getUuid()
				+ "</title>" + "</head>" + "<body>";

	
		// An absolute URL is rebuilt from the Host header and the request URI only so that URL can
		// parse out the host and port. Example: Host "gw:9000" and URI "/x/debug" give host "gw"
		// and port 9000.
		String requestedURL = new StringBuilder("http://").append(exchange.getRequestHeaders().getFirst("Host"))
				.append(exchange.getRequestURI()).toString();
		
		
		URL url = new URL(requestedURL);

		// When the Host header has no port, getPort returns -1 and the http default of 80 is used
		// instead.
		writeStandardTable(pluginWrapper, url.getHost(), Integer.toString(url.getPort() == -1 ? url.getDefaultPort() : url.getPort()));

		response = response.trim() + "</body>" + "</html>";

		Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", "text/html");

		// The Content-Length header and the body both come from this one byte array, so their
		// sizes match.
		byte[] responseBytes = response.getBytes();
		exchange.sendResponseHeaders(responseCode, responseBytes.length);
		OutputStream responseBody = exchange.getResponseBody();
		responseBody.write(responseBytes);
		responseBody.close();
	}

	public void setPluginWrapper(ExtA37PluginWrapper pluginWrapper) {
		this.pluginWrapper = pluginWrapper;
	}

	private void writeStandardTable(ExtA37PluginWrapper service, String host, String port) {
		response = response.trim() + "<table width=100% border=0>" + "<tr>" + "<td align=left size=20><h1>Microservice Debug: "
				+ service.getMicroserviceDefinition().getUuid() + "</h1></td>" + "</tr>" + "</table>" +

				"<table width=100% border=0>" + "<tr>" + "<td width=50% valign=top>" +

				"<table width=100% border=0>" + "<tr>" + "<td align=left size=20><h3>Properties</h3></td>" + "</tr>"
				+ "</table>" +

				"<table width=100% border=1>" + "<tr>" + "<td width=30% align=left><h3>Key</<h3></td>"
				+ "<td align=left><h3>Value</<h4></t3> " + "</tr>";
		// Each writeRow call appends one table row to response, in call order.
		writeRow("Id", service.getMicroserviceDefinition().getUuid());
		writeRow("Url", service.getMicroserviceDefinition().getUrl());
		writeRow("Routing key", service.getMicroserviceDefinition().getRoutingKey());
		// Adds one row per binding key. An empty list adds no rows.
		for (String key : service.getMicroserviceDefinition().getBindingKeys()) {
			writeRow("Binding key", key);
		}
		// Extra values become rows under their own keys, in the map's iteration order.
		for (Map.Entry<String, String> mapValue : service.getMicroserviceDefinition().getOtherValues().entrySet()) {
			writeRow(mapValue.getKey(), mapValue.getValue());
		}

		response = response.trim() + "</table>" +

				"</td>" +

				"<td valign=top>" +

				"<table width=100% border=0>" + "<tr>" + "<td align=left size=20><h3>Status</h3></td>" + "</tr>"
				+ "</table>" +

				"<table width=100% border=1>" + "<tr>" + "<td width=30% align=left><h3>Key</<h3></td>"
				+ "<td align=left><h3>Value</<h4></t3> " + "</tr>" + "<tr>";
		writeRow("Active", Boolean.toString(service.getMicroserviceDefinition().isActive()));
		writeRow("Ready", Boolean.toString(service.getMicroserviceDefinition().isReady()));
		writeRow("External", Boolean.toString(service.getMicroserviceDefinition().isExternal()));
		writeRow("Delocalized", Boolean.toString(service.getMicroserviceDefinition().isDelocalized()));
		writeRow("A37", Boolean.toString(service.getMicroserviceDefinition().isA37Plugin()));
		writeRow("A38", Boolean.toString(service.getMicroserviceDefinition().isA38Plugin()));

        String server = service.getMicroserviceDefinition().getUrl().trim();
        
        server = server.replaceAll("localhost", host);
        server = server.replaceAll("8080", port);
        

		// The links are built as server + "/api/services/debugJson", server +
		// "/api/services/openapi.yaml" and server + "/swagger/index.html".
		response = response.trim() + "</tr>" + "</table>" 
		+ "</br>"
		+ "<table width=100% border=0>" + "<tr>"+ "<td align=left size=20><h3><a target=new "
				+ "href=" + server + apiPath + "debugJson>Microservice definition in json</a></h3></td>" + "</tr>" + "</table>" +
					"<table width=100% border=0>" + "<tr>"+ "<td align=left size=20><h3><a target=new "
				+ "href=" + server + apiPath + "openapi.yaml>List of endpoints</a></h3></td>" + "</tr>" + "</table>"
								
				+ "<table width=100% border=0>" + "<tr>"+ "<td align=left size=20><h3><a target=new "
				+ "href=" + server + "/swagger/index.html>Swagger endpoints</a></h3></td>" + "</tr>" + "</table>"
				
				+

						"</td>" + "</tr>" + "</table>";
	}

	private void writeRow(String key, String value) {
		// The key and value are placed into the cells as given. A null value appears as the text
		// "null" through string concatenation.
		response = response.trim() + "<tr>" + "<td align=left>" + key + "</td>" + "<td align=left>" + value + "</td> " + "</tr>";
	}
}
