package com.telbetix.gateway.extservice.a37;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import com.telbetix.gateway.extservice.a37.http.PluginHttpServer;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;
import java.util.List;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.se.SeContainer;
import javax.enterprise.inject.se.SeContainerInitializer;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.InjectionTarget;

import org.slf4j.LoggerFactory;

/**
 * A37 external plugin
 *
 */
public class ExternalPlugin {

	private SeContainer container;

	/**
	 * Constructor
	 */
	public ExternalPlugin() {

		// Cope with weld
		SeContainerInitializer initializer = SeContainerInitializer.newInstance();
		container = null;
		container = initializer.initialize();

		BeanManager beanManager = container.getBeanManager();

		// Inject context to logger appender
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Logback creates the appender named "GATEWAY" outside CDI, so its @Inject fields are
		// still empty. Each logger holding it gets the container's injections applied to that
		// existing instance.
		List<Logger> loggers = loggerContext.getLoggerList();
		for (Logger logger : loggers) {
			Appender<ILoggingEvent> appender = logger.getAppender("GATEWAY");
			if (appender != null) {
				AnnotatedType<?> type = beanManager.createAnnotatedType(appender.getClass());
				InjectionTarget<?> injectionTarget = beanManager.createInjectionTarget(type);
				CreationalContext<Object> creationalContext = beanManager.createCreationalContext(null);
				@SuppressWarnings("unchecked")
				InjectionTarget<Object> target = (InjectionTarget<Object>) injectionTarget;
				target.inject(appender, creationalContext);
			}
		}

		ExtA37PluginWrapper pluginWrapper = container.select(ExtA37PluginWrapper.class).get();
		PluginHttpServer pluginHttpServer = container.select(PluginHttpServer.class).get();

		// Init the parameters for Plugin
		// Get microservice definition
		GtwMicroserviceDef iotMicroserviceDef = pluginWrapper.loadMicroserviceDefinition();
		// The port comes from the definition's extra values and is trimmed, e.g. " 8080 " becomes
		// 8080. A non-numeric value throws NumberFormatException.
		String port = iotMicroserviceDef.getOtherValues().get("gtwMicroservice.port").trim();
		
		// Start the http server
		try {
			// An IOException from server start is printed and ends startup. The container is closed
			// and the wrapper is not initialised.
			pluginHttpServer.start(iotMicroserviceDef.getUuid(), pluginWrapper, Integer.parseInt(port));
		} catch (IOException e) {
			e.printStackTrace();
			container.close();
			throw new IllegalStateException("HTTP server failed to start", e);
		}		
	
		pluginWrapper.init(iotMicroserviceDef);

		// Set shutdown hook
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				System.out.println("Call shutdown hook...");
				// Shutdown acts only while the container is running. It stops the server first,
				// then destroys the wrapper, then closes the container.
				if (container != null && container.isRunning()) {
					// Stop the http server
					pluginHttpServer.stop();
					// Destroy the plugin wrapper
					pluginWrapper.destroy();
					container.close();
				}
			}
		});
	}

	/**
	 * Start A37 external plugin
	 * @param args
	 */
	public static void main(String[] args) {
		// All startup work runs in the constructor.
		new ExternalPlugin();
	}
}
