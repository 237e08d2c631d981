/*
 * Serves an HTML debug page about the plugin wrapper's microservice definition. A Properties table
 * shows its id, URL, routing key, binding keys and other values, and a Status table shows its
 * active, ready, external, A37 and A38 flags. handle builds the page by having writeStandardTable
 * and writeRow append to the shared response field, so setPluginWrapper must be called before any
 * request arrives.
 */
package com.telbetix.gateway.extservice.a37.http;

import com.telbetix.gateway.extservice.a37.ExtA37PluginWrapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class DebugHttpHandler implements HttpHandler {

	// Plugin wrapper
	ExtA37PluginWrapper pluginWrapper;

	// Response to the client
	String response = "";

	@Override
	public void handle(final HttpExchange he) throws IOException {
		final int responseCode = 200;

		final OutputStream os = he.getResponseBody();

		final byte[] body;
		// The lock keeps concurrent requests, which the server's thread pool can run in parallel,
		// from interleaving their appends into the one response field.
		synchronized (this) {
			response = "<html><head><title>Microservice Debug: "
					+ pluginWrapper.getMicroserviceDefinition().getUuid()
					+ "</title></head><body>";

			writeStandardTable(pluginWrapper);

			response = response.trim() + "</body></html>";

			// The page is converted while the lock is still held, so the bytes match this
			// request's page; getBytes uses the platform default charset.
			body = response.getBytes();
		}

		final Headers headers = he.getResponseHeaders();
		headers.set("Content-Type", "text/html");

		// The exact byte count is passed as a fixed content length, so the body must be fully
		// built before the headers are sent.
		he.sendResponseHeaders(responseCode, body.length);

		os.write(body);
		os.close();
	}

	public void setPluginWrapper(final ExtA37PluginWrapper pluginWrapper) {
		this.pluginWrapper = pluginWrapper;
	}

	private void writeStandardTable(ExtA37PluginWrapper service) {

		response = response.trim() + "<table width=100% border=0><tr><td align=left size=20><h1>Microservice Debug: " +
				service.getMicroserviceDefinition().getUuid() + "</h1></td></tr></table>"
				+ "<table width=100% border=0><tr><td width=50% valign=top><table width=100% border=0><tr><td align=left size=20><h3>Properties</h3></td></tr></table>"
				+ "<table width=100% border=1><tr><td width=30% align=left><h3>Key</<h3></td><td align=left><h3>Value</<h4></t3> </tr>";

		writeRow("Id", service.getMicroserviceDefinition().getUuid());
		writeRow("Url", service.getMicroserviceDefinition().getUrl());
		writeRow("Routing key", service.getMicroserviceDefinition().getRoutingKey());
		// Adds one row per binding key, each with the same label.
		for (String key : service.getMicroserviceDefinition().getBindingKeys())
			writeRow("Binding key", key);
		for (Map.Entry<String, String> mapValue : service.getMicroserviceDefinition().getOtherValues()
				.entrySet()) {
			writeRow(mapValue.getKey(), mapValue.getValue());
		}

		response = response.trim() + "</table></td><td valign=top>"
				+ "<table width=100% border=0><tr><td align=left size=20><h3>Status</h3></td></tr></table>"
				+ "<table width=100% border=1><tr><td width=30% align=left><h3>Key</<h3></td><td align=left><h3>Value</<h4></t3> </tr><tr>";

		writeRow("Active", Boolean.toString(service.getMicroserviceDefinition().isActive()));
		writeRow("Ready", Boolean.toString(service.getMicroserviceDefinition().isReady()));
		writeRow("External", Boolean.toString(service.getMicroserviceDefinition().isExternal()));
		writeRow("A37", Boolean.toString(service.getMicroserviceDefinition().isA37Plugin()));
		writeRow("A38", Boolean.toString(service.getMicroserviceDefinition().isA38Plugin()));

		response = response.trim() + "</tr></table></td></tr></table>";

	}

	private void writeRow(String key, String value) {
		// Each append trims the accumulated page first, so whitespace never builds up at its ends.
		response = response.trim() + "<tr>"
				+ "<td align=left>" + key + "</td>"
				+ "<td align=left>" + value + "</td> "
						+ "</tr>";
	}
}
