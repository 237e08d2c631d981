/*
 * On deployment this startup singleton loads the configuration named by CONFIG_NAME through
 * checkFileProperties and hands it to the adapter service. When the container destroys the bean,
 * it shuts the service down.
 */
package com.telbetix.gateway.telbetix.adapter.bootstrap;

import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.telbetix.adapter.service.TelbetixAdapterService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.inject.Inject;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the adapter at deployment: reads its settings and registers it with the hub.
 */
@Startup
@Singleton
public class GtwTelbetixAdapterBootstrap {

	@Inject
	TelbetixAdapterService service;

	@Inject
	Config config;

	@Inject
	@ConfigProperty(name = "CONFIG_NAME")
	String configName;

	@Inject
	CheckFileProperties checkFileProperties;

	private static final Logger LOGGER = LoggerFactory.getLogger(GtwTelbetixAdapterBootstrap.class);

	/**
	 * Runs after every injection, so service, config and configName are already set here.
	 */
	@PostConstruct
	public void init() {
		service.init(checkFileProperties.getConfig(config, configName, true, true));
		LOGGER.info("Startup");
	}

	@PreDestroy
	public void destroy() {
		// Logged before destroy, so the line appears even if the service fails to stop.
		LOGGER.info("Shutdown");
		service.destroy();
	}
}
