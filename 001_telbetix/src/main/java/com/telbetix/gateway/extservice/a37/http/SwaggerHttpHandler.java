/*
 * Serves static Swagger UI files from the classpath folder /swagger/. It picks the file by the
 * last segment of the request URI, streams it back, and replies 404 when no such resource exists.
 */
package com.telbetix.gateway.extservice.a37.http;

import com.telbetix.gateway.extservice.a37.ExtA37PluginWrapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.enterprise.context.ApplicationScoped;

/**
 * Serves the Swagger Web UI resources
 */
@ApplicationScoped
public class SwaggerHttpHandler implements HttpHandler {

	ExtA37PluginWrapper pluginWrapper;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();

		String[] parts = uri.toString().split("/");

		InputStream resourceStream = null;
		// Only the last path segment is used. Example: "/gtw-ext-service-a37-x/swagger/index.html"
		// loads "/swagger/index.html".
		String part = parts[parts.length - 1];
		try {
			resourceStream = this.getClass().getResourceAsStream(new StringBuilder("/swagger/").append(part).toString());
		} catch (Exception e) {
		}

		if (resourceStream == null) {
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}

		// A length of 0 means a chunked body, since the resource size is not known in advance.
		exchange.sendResponseHeaders(200, 0);

		OutputStream responseBody = exchange.getResponseBody();

		try {
			byte[] buffer = new byte[64 * 1024];
			int count = 0;
			// read returns -1 only at end of stream, which ends the copy loop.
			while ((count = resourceStream.read(buffer)) >= 0) {
				responseBody.write(buffer, 0, count);
			}
		} finally {
			// The nested finally closes the response body even if closing the resource stream
			// throws.
			try {
				resourceStream.close();
			} finally {
				responseBody.close();
			}
		}
	}

	public void setPluginWrapper(ExtA37PluginWrapper pluginWrapper) {
		this.pluginWrapper = pluginWrapper;
	}
}
