/*
 * Starts with the application as a single instance, loads the microservice configuration and hands
 * it to DummyConsumerService, then tears that service down on shutdown. init runs once after
 * injection, so the service is initialised before the bootstrap logs Startup; destroy logs
 * Shutdown first and then calls service.destroy.
 */
package com.telbetix.gateway.dummy.consumer.bootstrap;

import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.dummy.consumer.service.DummyConsumerService;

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
public class GtwDummyConsumerBootstrap {

    @Inject
    DummyConsumerService service;
    @Inject
    Config config;
    /**
     * Name of the configuration that checkFileProperties resolves against the injected Config in
     * init.
     */
    @Inject
    @ConfigProperty(name = "CONFIG_NAME")
    String configName;
    @Inject
    CheckFileProperties checkFileProperties;


    private static final Logger LOGGER = LoggerFactory.getLogger(GtwDummyConsumerBootstrap.class);

    @PostConstruct
    public void init() {
        ConfigSource microserviceConfig = checkFileProperties.getConfig(config, configName, true, true);
        Properties properties = new Properties();
        properties.putAll(microserviceConfig.getProperties());
        service.init(microserviceConfig);

        LOGGER.info("Startup");
    }

    @PreDestroy
    public void destroy() {
        LOGGER.info("Shutdown");
        service.destroy();
    }

}
