/*
 * Starts the resource microservice when the container boots and stops it at shutdown, as an
 * eagerly created singleton EJB. On startup it resolves the microservice's config source through
 * checkFileProperties from the injected Config and the CONFIG_NAME property, and passes it to
 * ResourceService. Only after that does it create the gateway session id and timestamp in
 * ResourceManager. On shutdown it calls destroy on the same service.
 */
package com.telbetix.gateway.resource.bootstrap;

import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.resource.service.ResourceManager;
import com.telbetix.gateway.resource.service.ResourceService;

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

/**
 * This class's initialization is performed at startup and destruction at
 * shutdown container
 */
@Startup
@Singleton
public class GtwResourceServiceBootstrap {

	/** Generic manager service */
	@Inject
	ResourceService pluginWrapper;

	/** Session and template manager */
	@Inject
	ResourceManager manager;
	
	@Inject
	Config config;

	@Inject 
	@ConfigProperty(name = "CONFIG_NAME")
	String configName;
	
	@Inject
	CheckFileProperties checkFileProperties;
	
	/** Logger component */
	private static final Logger LOGGER = LoggerFactory.getLogger(GtwResourceServiceBootstrap.class);

	@PostConstruct
	public void init() {
		ConfigSource microserviceConfig = checkFileProperties.getConfig(config, configName, true, true);
		Properties properties =  new Properties();
		properties.putAll(microserviceConfig.getProperties());
		pluginWrapper.init(microserviceConfig);
		LOGGER.info("Startup");
		// Until this runs, getIdSessionGateway and getTimeStampSessionGateway return null.
		// TIMESTAMP and SESSIONCODE requests would then answer with no value.
		manager.initIdSessionGateway();
	}

	@PreDestroy
	public void destroy() {
		LOGGER.info("Shutdown");
		pluginWrapper.destroy();
	}

}
