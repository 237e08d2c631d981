/*
 * Runs an embedded JDK HTTP server for one plugin and mounts the injected handlers under a path
 * prefix derived from the service uuid. start wires the plugin wrapper into the handlers that use
 * it and gives the destroy handler this server so it can shut it down. Requests run on a fixed
 * pool of five threads. stop must only be called after start, since both fields it uses are set
 * there.
 */
package com.telbetix.gateway.extservice.a37.http;

import com.telbetix.gateway.extservice.a37.ExtA37PluginWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class PluginHttpServer {

	private HttpServer server;

	@Inject
	InvokeHttpHandler invokeHandler;
	@Inject
	DestroyHttpHandler destroyHandler;
	@Inject
	CheckHttpHandler checkHandler;
	@Inject
	DebugHttpHandler debugHandler;
	@Inject
	DebugJsonHttpHandler debugJsonHandler;
	@Inject
	OpenapiHttpHandler openapiHandler;

    private ExecutorService httpThreadPool;


	private static Logger LOGGER = LoggerFactory.getLogger(PluginHttpServer.class);

	

	public void start(String uuid, ExtA37PluginWrapper pluginWrapper, int port) throws IOException {

		// A backlog of 0 lets the system choose the length of the pending-connection queue.
		server = HttpServer.create(new InetSocketAddress(port), 0);

		invokeHandler.setPluginWrapper(pluginWrapper);
		destroyHandler.setPluginWrapper(pluginWrapper);
		destroyHandler.setPluginHttpServer(this);
		debugHandler.setPluginWrapper(pluginWrapper);
		debugJsonHandler.setPluginWrapper(pluginWrapper);
		openapiHandler.setPluginWrapper(pluginWrapper);

		String uuid_ = "/gtw-ext-service-a37-";
		// Dots become hyphens, so uuid a.b.c gives the prefix /gtw-ext-service-a37-a-b-c and the
		// check path /gtw-ext-service-a37-a-b-c/api/check.
		uuid_ += uuid.replace(".", "-");

		String invokeContext = uuid_ + "/api/check";
		LOGGER.info("Create external context: " + invokeContext);
		server.createContext(invokeContext, checkHandler);
		invokeContext = uuid_ + "/api/invoke";
		LOGGER.info("Create external context: " + invokeContext);
		server.createContext(invokeContext, invokeHandler);
		String destroyContext = uuid_ + "/api/destroy";
		LOGGER.info("Create external context: " + destroyContext);
		server.createContext(destroyContext, destroyHandler);
		String debugContext = uuid_ + "/api/debug";
		LOGGER.info("Create external context: " + debugContext);
		server.createContext(debugContext, debugHandler);
		String debugJsonContext = uuid_ + "/api/debugJson";
		LOGGER.info("Create external context: " + debugJsonContext);
		server.createContext(debugJsonContext, debugJsonHandler);
		String openapiContext = uuid_ + "/openapi.yaml";
		LOGGER.info("Create external context: " + openapiContext);
		server.createContext(openapiContext, openapiHandler);

        // Up to five exchanges run at once, so handlers with shared state, such as the debug page,
        // must lock around it.
        httpThreadPool = Executors.newFixedThreadPool(5);
        server.setExecutor(httpThreadPool);

		server.start();

	}


	public void stop() {
		// A delay of 0 stops the server without waiting for exchanges in progress; shutdownNow
		// then interrupts any pool threads still running.
		server.stop(0);

		httpThreadPool.shutdownNow();
	}

}
