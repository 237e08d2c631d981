/*
 * Starts with the application as a singleton and hands the microservice configuration to
 * TelbetixWsService, then stops that service when the container shuts down. The configuration
 * source is looked up by the CONFIG_NAME property before service.init is called with it.
 */
package com.telbetix.gateway.ws.rest.bootstrap;

import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.ws.rest.service.TelbetixWsService;

import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.inject.Inject;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.eclipse.microprofile.config.spi.ConfigSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Startup
@Singleton
public class GtwTelbetixWsBootstrap {

	@Inject
	TelbetixWsService service;

	@Inject
	protected DispatcherInterface gatewayDispatcher;

	@Inject
	Config config;

	@Inject
	@ConfigProperty(name = "CONFIG_NAME")
	String configName;

	@Inject
	CheckFileProperties checkFileProperties;

	private static final Logger LOGGER = LoggerFactory.getLogger(DispatcherInterface.class);

	@PostConstruct
	public void init() {

		ConfigSource microserviceConfig = checkFileProperties.getConfig(config,
				configName, true, true);

		Properties properties = new Properties();
		properties.putAll(microserviceConfig.getProperties());

		service.init(microserviceConfig);

		LOGGER.info("Startup");

	}

	@PreDestroy
	public void destroy() {

		LOGGER.info("Shutdown");
		// Logs first, then shuts the service down, the reverse of init, where the service is
		// started before the log line.
		service.destroy();

	}
}
