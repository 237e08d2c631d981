/*
 * Answers each request it gets, whatever the method, with status 200 and the body "OK", so a
 * caller can check that the server is up.
 */
package com.telbetix.gateway.extservice.a37.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

import javax.enterprise.context.ApplicationScoped;

/**
 * Answers "OK" while the external microservice's HTTP server runs
 */
@ApplicationScoped
public class CheckHttpHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] response = "OK".getBytes();
		// The exact byte count is sent before the body, so the response has a fixed length.
		exchange.sendResponseHeaders(200, response.length);
		OutputStream responseBody = exchange.getResponseBody();
		responseBody.write(response);
		responseBody.close();
	}
}
