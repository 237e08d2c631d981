/*
 * On each request, renders the openapi.yaml Freemarker template from the classpath root. The
 * template is given the base API URL derived from the request and the common openapi_common.yaml
 * template. Loading or rendering failures are rethrown as an Error.
 */
package com.telbetix.gateway.extservice.a37.http;

import com.telbetix.gateway.extservice.a37.ExtA37PluginWrapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;

/**
 * Serves the openapi definition of the microservice endpoints
 */
@ApplicationScoped
public class OpenapiHttpHandler implements HttpHandler {

	ExtA37PluginWrapper pluginWrapper;

	@Override
	public void handle(HttpExchange exchange) throws IOException {

		// First, configure the Freemarker configuration
		Configuration configuration = new Configuration(Configuration.VERSION_2_3_23);
		// Templates are looked up from the classpath root through this class, so both yaml files
		// must sit at the top of the classpath.
		configuration.setClassForTemplateLoading(this.getClass(), "/");
		try {
			// Load template from classpath root
			Template template = configuration.getTemplate("openapi.yaml");
			Template common_template = configuration.getTemplate("openapi_common.yaml");

			// Generate output writer
			Writer writer = new BufferedWriter(new OutputStreamWriter(exchange.getResponseBody()));
			// Build data-model
			Map<String, Object> root = new HashMap<>();
			
			String apiURL = new StringBuilder("http://").append(exchange.getRequestHeaders().getFirst("Host")).append(exchange.getRequestURI().toString().replace("openapi.yaml", "")).toString();
			
			String commonOpenapi = common_template.toString().replace("openapi.yaml", "");
			
			root.put("apiURL", apiURL);
			root.put("commonOpenapi", commonOpenapi);
			// A length of 0 selects chunked output, because the rendered size is unknown until the
			// template has been processed.
			exchange.sendResponseHeaders(200, 0);

			// Merge data-model with template
			template.process(root, writer);
			// Closing the writer flushes the buffered text and closes the response body, which
			// ends the exchange.
			writer.close();
		} catch (Exception e) {
			throw new Error(e);
		}		
	}

	public void setPluginWrapper(ExtA37PluginWrapper pluginWrapper) {
		this.pluginWrapper = pluginWrapper;
	}
}
