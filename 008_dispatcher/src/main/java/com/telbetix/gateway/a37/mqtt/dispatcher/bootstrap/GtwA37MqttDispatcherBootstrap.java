/*
 * Wires the dispatcher when the application starts and takes it down at shutdown. init loads the
 * configuration source named by CONFIG_NAME and initialises the dispatcher service with it. The
 * dispatcher service in turn initialises the event service. init then starts the stack event
 * dispatcher with that event service. destroy stops the dispatcher thread before destroying the
 * service.
 */
package com.telbetix.gateway.a37.mqtt.dispatcher.bootstrap;

import com.telbetix.gateway.a37.mqtt.dispatcher.service.A37MqttDispatcherEventService;
import com.telbetix.gateway.a37.mqtt.dispatcher.service.A37MqttDispatcherService;
import com.telbetix.gateway.a37.mqtt.dispatcher.service.A37MqttStackEventDispatcher;
import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;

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
public class GtwA37MqttDispatcherBootstrap {

	@Inject
	A37MqttDispatcherService service;

	@Inject
	A37MqttStackEventDispatcher stackEventDispatcher;

	@Inject
	A37MqttDispatcherEventService eventService;

	@Inject
	Config config;

	@Inject
	@ConfigProperty(name = "CONFIG_NAME")
	String configName;

	@Inject
	CheckFileProperties checkFileProperties;

	private static final Logger LOGGER = LoggerFactory.getLogger(GtwA37MqttDispatcherBootstrap.class);

	@PostConstruct
	public void init() {
		ConfigSource microserviceConfig = checkFileProperties.getConfig(config, configName, true, true);

		// Runs before the stack dispatcher is started, because the event service handed to it on
		// the next lines is initialised inside service.init.
		service.init(microserviceConfig);
		LOGGER.info("Startup");
		// The stack dispatcher gets the same event service that the REST resource checks for
		// readiness.
		this.stackEventDispatcher.init(10, this.eventService);
	}

	@PreDestroy
	public void destroy() {
		service.logInfo("Shutdown");
		// The thread is stopped first so no queued event reaches the event service while
		// service.destroy tears it down.
		this.stackEventDispatcher.stopThread();
		service.destroy();
	}

}
