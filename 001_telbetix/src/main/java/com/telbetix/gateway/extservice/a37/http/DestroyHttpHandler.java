/*
 * Answers a stop request for the plugin's microservice, then destroys the plugin and stops the
 * HTTP server that received the request. Both the plugin wrapper and the server must be set before
 * a request arrives; PluginHttpServer.start sets them.
 */
package com.telbetix.gateway.extservice.a37.http;

import com.telbetix.gateway.extservice.a37.ExtA37PluginWrapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

import javax.enterprise.context.ApplicationScoped;

/**
 * Stops the external microservice and its HTTP server
 */
@ApplicationScoped
public class DestroyHttpHandler implements HttpHandler {

	ExtA37PluginWrapper pluginWrapper;
	private PluginHttpServer pluginHttpServer;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String response = new StringBuilder("Request stop for external service ").append(pluginWrapper.getMicroserviceDefinition().getUuid()).toString();		

		int responseCode = 200;
		// The reply is sent and the body closed before teardown, so the client gets its answer
		// before the server that carries it stops.
		exchange.sendResponseHeaders(responseCode, response.length());
		OutputStream responseBody = exchange.getResponseBody();
		responseBody.write(response.getBytes());
		responseBody.close();

		// Destroy plugin
		pluginWrapper.destroy();
		
		// Free resources as HTTP server
		pluginHttpServer.stop();		
	}

	public void setPluginWrapper(ExtA37PluginWrapper pluginWrapper) {
		this.pluginWrapper = pluginWrapper;
	}

	public void setPluginHttpServer(PluginHttpServer pluginHttpServer) {
		this.pluginHttpServer = pluginHttpServer;
	}
}
