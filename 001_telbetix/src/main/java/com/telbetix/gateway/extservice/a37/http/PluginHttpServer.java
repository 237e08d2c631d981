package com.telbetix.gateway.extservice.a37.http;

import com.telbetix.gateway.extservice.a37.ExtA37PluginWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a small HTTP server for every single external microservice
 */
@ApplicationScoped
public class PluginHttpServer {

	private HttpServer server;

	InvokeHttpHandler invokeHandler;
	DestroyHttpHandler destroyHandler;
	CheckHttpHandler checkHandler;
	DebugHttpHandler debugHandler;
	DebugJsonHttpHandler debugJsonHandler;
	OpenapiHttpHandler openapiHandler;
	SwaggerHttpHandler swaggerHandler;
	private ExecutorService httpThreadPool;

	private static Logger LOGGER = LoggerFactory.getLogger(PluginHttpServer.class);

	public static final String apiPath = "/api/services/";

	/**
	 * Create HTTP endpoint for called microservice
	 * 
	 * @param uuid
	 * @param pluginWrapper
	 * @param port
	 * @throws IOException
	 */
	public void start(String uuid, ExtA37PluginWrapper pluginWrapper, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);

		// Create handlers for endpoints
		getInvokeHandler().setPluginWrapper(pluginWrapper);
		getDestroyHandler().setPluginWrapper(pluginWrapper);
		getDestroyHandler().setPluginHttpServer(this);

		getDebugHandler().setPluginWrapper(pluginWrapper);
		getDebugJsonHandler().setPluginWrapper(pluginWrapper);
		getOpenapiHandler().setPluginWrapper(pluginWrapper);

		// Add main context
		String contextBaseStr = "/gtw-ext-service-a37-";
		contextBaseStr += uuid.replace(".", "-");

		// Add invoke method
		// Endpoint should be /api/services/check (check on specific microservice)
		String invokeContext = contextBaseStr + apiPath + "check";
		LOGGER.info("Create external context: " + invokeContext);
		// Creation of endpoints used for external microservice
		server.createContext(invokeContext, getCheckHandler());
		
		// Endpoint should be /api/services/invoke (invoke on specific microservice)
		invokeContext = contextBaseStr + apiPath + "invoke";
		LOGGER.info("Create external context: " + invokeContext);
		server.createContext(invokeContext, getInvokeHandler());

		// Add destroy method
		// Endpoint should be /api/services/destroy (destroy specific microservice)
		String destroyContext = contextBaseStr + apiPath + "destroy";
		LOGGER.info("Create external context: " + destroyContext);
		server.createContext(destroyContext, getDestroyHandler());

		// Creation of endpoints used for make available a Web UI
		
		// Endpoint should be /api/services/debug (debug specific microservice)
		String debugContext = contextBaseStr + apiPath + "debug";
		LOGGER.info("Create external context: " + debugContext);
		server.createContext(debugContext, getDebugHandler());

		// Endpoint should be /api/services/debugJson (understand register data)
		String debugJsonContext = contextBaseStr + apiPath + "debugJson";
		LOGGER.info("Create external context: " + debugJsonContext);
		server.createContext(debugJsonContext, getDebugJsonHandler());

		// Endpoint should be /api/services/openapi.yaml (openapi definition of all microservice endpoints)
		String openapiContext = contextBaseStr + apiPath + "openapi.yaml";
		LOGGER.info("Create external context: " + openapiContext);
		server.createContext(openapiContext, getOpenapiHandler());

		// Endpoint should be /swagger (Swagger Web UI)		
		String swaggerContext = contextBaseStr + "/swagger";
		LOGGER.info("Create external context: " + swaggerContext);
		server.createContext(swaggerContext, getSwaggerHandler());

		httpThreadPool = Executors.newFixedThreadPool(5);
		server.setExecutor(httpThreadPool);
		server.start();
	}

	/**
	 * Method to shutdown HTTP service
	 */
	public void stop() {
		server.stop(0);
		httpThreadPool.shutdownNow();
	}

	/**
	 * Create the handler
	 * 
	 * @return
	 */
	private InvokeHttpHandler getInvokeHandler() {
		if (invokeHandler == null) {
			invokeHandler = new InvokeHttpHandler();
		}
		return invokeHandler;
	}

	/**
	 * Create the handler
	 * 
	 * @return
	 */
	private DestroyHttpHandler getDestroyHandler() {
		if (destroyHandler == null) {
			destroyHandler = new DestroyHttpHandler();
		}
		return destroyHandler;
	}

	/**
	 * Create the handler
	 * 
	 * @return
	 */
	private CheckHttpHandler getCheckHandler() {
		if (checkHandler == null) {
			checkHandler = new CheckHttpHandler();
		}
		return checkHandler;
	}

	/**
	 * Create the handler
	 * 
	 * @return
	 */
	private DebugHttpHandler getDebugHandler() {
		if (debugHandler == null) {
			debugHandler = new DebugHttpHandler();
		}
		return debugHandler;
	}

	/**
	 * Create the handler
	 * 
	 * @return
	 */
	private DebugJsonHttpHandler getDebugJsonHandler() {
		if (debugJsonHandler == null) {
			debugJsonHandler = new DebugJsonHttpHandler();
		}
		return debugJsonHandler;
	}

	/**
	 * Create the handler
	 * 
	 * @return
	 */
	private OpenapiHttpHandler getOpenapiHandler() {
		if (openapiHandler == null) {
			openapiHandler = new OpenapiHttpHandler();
		}
		return openapiHandler;
	}

	/**
	 * Create the handler
	 * 
	 * @return
	 */
	private SwaggerHttpHandler getSwaggerHandler() {
		if (swaggerHandler == null) {
			swaggerHandler = new SwaggerHttpHandler();
		}
		return swaggerHandler;
	}
}
