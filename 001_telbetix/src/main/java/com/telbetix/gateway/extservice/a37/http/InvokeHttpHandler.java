package com.telbetix.gateway.extservice.a37.http;

import com.google.gson.Gson;
import com.telbetix.gateway.extservice.a37.ExtA37PluginWrapper;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.microservice.InvokeException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.enterprise.context.ApplicationScoped;

/**
 * Receives the messages that the hub delivers (a GtwMessage posted as JSON) and hands them to the
 * plugin wrapper. 503 while the microservice is not registered, 500 when the invoke fails.
 */
@ApplicationScoped
public class InvokeHttpHandler implements HttpHandler {

	ExtA37PluginWrapper pluginWrapper;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int responseCode = 200;
		try {
			GtwMessage message = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), Charset.forName("UTF-8")), GtwMessage.class);
			if (!pluginWrapper.getMicroserviceDefinition().isReady()) {
				responseCode = 503;
			} else {
				pluginWrapper.invoke(message);
			}
		} catch (InvokeException | RuntimeException e) {
			pluginWrapper.logError(e);
			responseCode = 500;
		}
		exchange.sendResponseHeaders(responseCode, -1);
		exchange.close();
	}

	public void setPluginWrapper(ExtA37PluginWrapper pluginWrapper) {
		this.pluginWrapper = pluginWrapper;
	}
}
