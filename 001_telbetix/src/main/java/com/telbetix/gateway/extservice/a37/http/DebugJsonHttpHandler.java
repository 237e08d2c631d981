/*
 * Serves the plugin wrapper's microservice definition as JSON over HTTP, answering every request
 * with status 200. The wrapper must be set through setPluginWrapper before the first request
 * arrives.
 */
package com.telbetix.gateway.extservice.a37.http;

import com.google.gson.Gson;
import com.telbetix.gateway.extservice.a37.ExtA37PluginWrapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class DebugJsonHttpHandler implements HttpHandler {

	ExtA37PluginWrapper pluginWrapper;
	
	private Gson gson;

	@Override
	public void handle(HttpExchange he) throws IOException {

		int responseCode = 200;
		gson = new Gson();
		String response = "";
		// A length of zero makes the JDK server use chunked encoding, so a JSON body of any size
		// can follow.
		he.sendResponseHeaders(responseCode, response.length());
		OutputStream os = he.getResponseBody();

		Headers h = he.getResponseHeaders();
		h.set("Content-Type", "application/json");
		
		// Serialized again on each request, so the reply shows the definition's current state.
		response = gson.toJson(pluginWrapper.getMicroserviceDefinition());
		
		os.write(response.getBytes());
		os.close();
	}

	public void setPluginWrapper(ExtA37PluginWrapper pluginWrapper) {
		this.pluginWrapper = pluginWrapper;
	}
}
