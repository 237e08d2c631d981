package com.telbetix.gateway.extservice.a37;

import com.telbetix.gateway.extservice.a37.http.PluginHttpServer;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;

/**
 * Entry point. Starts the HTTP server on the configured port, initialises the wrapper and
 * registers a shutdown hook.
 */
public class ExternalPlugin {
	
	public ExternalPlugin() {
		
		final ExtA37PluginWrapper pluginWrapper = new ExtA37PluginWrapper();
		// Created with new, so its @PostConstruct is called here
		pluginWrapper.postCostruct();
		
		final PluginHttpServer pluginHttpServer = new PluginHttpServer();
        GtwMicroserviceDef gtwMicroserviceDef = pluginWrapper.loadMicroserviceDefinition();
        // The port string is trimmed before parsing. A non-numeric value throws
        // NumberFormatException out of the constructor.
        String port = gtwMicroserviceDef.getOtherValues().get("gtwMicroservice.port").trim();
        try {
			pluginHttpServer.start(gtwMicroserviceDef.getUuid(), pluginWrapper, Integer.parseInt(port));
		} catch (IOException e) {
			// A server start failure is logged and ends startup: the wrapper is not initialised.
			pluginWrapper.logError(e);
			throw new IllegalStateException("HTTP server failed to start", e);
		}
        pluginWrapper.init(gtwMicroserviceDef);
		
		//crea un hook per lo shutdown (es. chiusura con CTRL+C)
        
		 Runtime.getRuntime().addShutdownHook(
		         new Thread() {
		             public void run() {
		                 pluginWrapper.logInfo("Call shutdown hook...");
		         		// The server stops before the wrapper is destroyed.
		         		pluginHttpServer.stop();
		         		pluginWrapper.destroy();
		             }
		         }
		     );
	}

	public static void main(String[] args) {
		new ExternalPlugin();
	}
}
