/*
 * Starts the dispatcher as an eager singleton when the application deploys and tears it down on
 * shutdown. Startup loads the microservice config source and publishes the config, its name and
 * the service through the static helper. It then initialises the service with that source and
 * starts the stack event dispatcher with the event service. Shutdown runs the other way round: the
 * event dispatcher is stopped first, then the service.
 */
package com.telbetix.gateway.a37.dispatcher.bootstrap;

import com.telbetix.gateway.a37.dispatcher.conf.A37ConfigHelper;
import com.telbetix.gateway.a37.dispatcher.service.A37DispatcherEventService;
import com.telbetix.gateway.a37.dispatcher.service.A37DispatcherService;
import com.telbetix.gateway.commons.message.StackEventDispatcher;
import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;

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
public class GtwA37DispatcherBootstrap {
	
	@Inject
	A37DispatcherService service;
	
	@Inject
	StackEventDispatcher stackEventDispatcher;
	
	@Inject
	A37DispatcherEventService eventService;
	
	@Inject
	protected DispatcherInterface gatewayDispatcher;
	
	@Inject
	Config config;
	
	@Inject
	@ConfigProperty(name = "CONFIG_NAME")
	String configName;
	
	@Inject
	CheckFileProperties checkFileProperties;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GtwA37DispatcherBootstrap.class);
	
	@PostConstruct
	public void init() {
		ConfigSource microserviceConfig = checkFileProperties.getConfig(config, configName, true, true);
		Properties properties = new Properties();
		properties.putAll(microserviceConfig.getProperties());
		// The helper is filled before service.init and before the event dispatcher starts, so
		// anything that reads it during those steps finds the values already set.
		A37ConfigHelper.setConfig(config);
		A37ConfigHelper.setConfigName(configName);
		A37ConfigHelper.setService(service);
		service.init(microserviceConfig);
		LOGGER.info("Startup");
		stackEventDispatcher.init(10, eventService);
	}
	
	@PreDestroy
	public void destroy() {
		service.logInfo("Shutdown");
		stackEventDispatcher.stopThread();
		service.destroy();
	}
}
