/*
 * Runs once at application startup and once at shutdown as a singleton EJB. At startup it loads
 * the microservice configuration source named by CONFIG_NAME and initialises the dispatcher
 * service with it. It then starts the stack event dispatcher, handing it the event service. At
 * shutdown it stops the dispatcher thread before destroying the service.
 */
package com.telbetix.gateway.a37.influxdb.dispatcher.bootstrap;

import com.telbetix.gateway.a37.influxdb.dispatcher.service.A37InfluxdbDispatcherEventService;
import com.telbetix.gateway.a37.influxdb.dispatcher.service.A37InfluxdbDispatcherService;
import com.telbetix.gateway.a37.influxdb.dispatcher.service.A37InfluxdbStackEventDispatcher;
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

/**
 * Application startup/shutdown activation point of WebService.
 *
 */
@Startup
@Singleton
public class GtwA37InfluxdbDispatcherBootstrap {

        @Inject
        A37InfluxdbDispatcherService service;
        @Inject
        A37InfluxdbStackEventDispatcher stackEventDispatcher;
        @Inject
        A37InfluxdbDispatcherEventService eventService;
	@Inject
	Config config;
	@Inject
	@ConfigProperty(name = "CONFIG_NAME")
	String configName;
	@Inject
	CheckFileProperties checkFileProperties;

        private static final Logger LOGGER = LoggerFactory.getLogger(GtwA37InfluxdbDispatcherBootstrap.class);

        /**
         * The dispatcher is started last, only after the service has been initialised with its
         * configuration.
         */
        @PostConstruct
        public void init() {
		ConfigSource microserviceConfig = checkFileProperties.getConfig(config, configName, true, true);
		service.init(microserviceConfig);
                LOGGER.info("Startup");
                stackEventDispatcher.init(10, eventService);
        }

        /**
         * Shutdown is logged through the service while it is still alive, before the dispatcher
         * thread is stopped and the service is destroyed.
         */
        @PreDestroy
        public void destroy() {
                service.logInfo("Shutdown");
                stackEventDispatcher.stopThread();
                service.destroy();
        }

}
