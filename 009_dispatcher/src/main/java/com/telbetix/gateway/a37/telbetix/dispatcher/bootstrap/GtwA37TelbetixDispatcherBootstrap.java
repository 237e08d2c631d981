/*
 * Starts and stops the dispatcher as a startup singleton. On construction it loads the
 * microservice configuration and publishes the config, its name and the service through
 * A37ConfigHelper's static fields. It then initialises the service and finally starts the stack
 * event dispatcher with the event service as its handler. On shutdown it stops the dispatcher
 * thread before destroying the service.
 */
package com.telbetix.gateway.a37.telbetix.dispatcher.bootstrap;

import com.telbetix.gateway.a37.telbetix.dispatcher.conf.A37ConfigHelper;
import com.telbetix.gateway.a37.telbetix.dispatcher.service.A37TelbetixDispatcherEventService;
import com.telbetix.gateway.a37.telbetix.dispatcher.service.A37TelbetixDispatcherService;
import com.telbetix.gateway.commons.a37.A37StackEventDispatcher;
import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;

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
 * Startup class for A37 TelbeTix dispatcher.
 */
@Startup
@Singleton
public class GtwA37TelbetixDispatcherBootstrap {

	@Inject
	A37TelbetixDispatcherService service;
	@Inject
	A37StackEventDispatcher stackEventDispatcher;
	@Inject
	A37TelbetixDispatcherEventService eventService;
	@Inject
	CheckFileProperties checkFileProperties;
	@Inject
	Config config;
	@Inject
	@ConfigProperty(name = "CONFIG_NAME")
	String configName;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GtwA37TelbetixDispatcherBootstrap.class);

	@PostConstruct
	public void init() {
		ConfigSource microserviceConfig = checkFileProperties.getConfig(config, configName, true, true);
		Properties properties = new Properties();
		properties.putAll(microserviceConfig.getProperties());
		// The helper must be filled before anything constructs A37ConfigurationImpl, because that
		// constructor reads the service from it.
		A37ConfigHelper.setConfig(config);
		A37ConfigHelper.setConfigName(configName);
		A37ConfigHelper.setService(service);
		service.init(microserviceConfig);
		LOGGER.info("Startup");
		// Started last, after service.init has initialised the event service and linked it back to
		// the service that its function builders need.
		stackEventDispatcher.init(10,eventService);
	}

	@PreDestroy
	public void destroy() {
		service.logInfo("Shutdown");
		stackEventDispatcher.stopThread();
		service.destroy();
	}

}
