/*
 * Runs once at application startup as a singleton EJB. On construction it loads the microservice
 * configuration named by CONFIG_NAME through CheckFileProperties and passes it to the listener
 * service's init. On shutdown it logs and then calls the service's destroy.
 */
package com.telbetix.gateway.as400.listener.bootstrap;

import com.telbetix.gateway.as400.listener.service.As400ListenerService;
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

@Startup
@Singleton
public class GtwAs400ListenerBootstrap {
	@Inject
	As400ListenerService service;
	@Inject
	Config config;
	@Inject
	@ConfigProperty(name="CONFIG_NAME")
	String configName;
	@Inject
	CheckFileProperties checkFileProperties;
	private static final Logger LOGGER = LoggerFactory.getLogger(GtwAs400ListenerBootstrap.class);
	
    @PostConstruct
    public void init() {
		// Both true flags are passed unchanged. AS400Server.getUrlHub calls the same method with
		// the last flag false.
		ConfigSource microserviceConfig = checkFileProperties.getConfig(config, configName, true, true);

		Properties properties = new Properties();
		properties.putAll(microserviceConfig.getProperties());
		
		// start and connect microservice
		service.init(microserviceConfig);
		
		LOGGER.info("Startup");
        
    }
    
    @PreDestroy
    public void destroy() {
        LOGGER.info("Shutdown");  
        // Logging comes first, so the shutdown is recorded even if the service's destroy throws.
        service.destroy();
    }
}
