/*
 * Starts with the container as a singleton and wires the configuration manager together. On
 * startup it loads the microservice configuration source named by CONFIG_NAME through
 * CheckFileProperties and initialises ConfigService with it. It then starts
 * ConfigServiceRetriever, whose timer reads its delays from that service's microservice
 * definition, so the service is initialised first. Shutdown runs in the reverse order.
 */
package com.telbetix.gateway.config.manager.bootstrap;

import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.config.manager.service.ConfigService;
import com.telbetix.gateway.config.manager.service.ConfigServiceRetriever;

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

@Singleton
@Startup
public class GtwConfigManagerApplicationBootstrap {
	
	@Inject
	ConfigService service;

	@Inject
	ConfigServiceRetriever retriever;

	@Inject 
	Config config;
	
	@Inject
	@ConfigProperty(name="CONFIG_NAME")
	String configName;


	@Inject
	CheckFileProperties checkFileProperties;

	private static final Logger LOGGER = LoggerFactory.getLogger(GtwConfigManagerApplicationBootstrap.class);

	@PostConstruct
	public void init(){
		
		ConfigSource microserviceConfig = checkFileProperties.getConfig(config, configName, true, true);
		
		Properties prop = new Properties();
		prop.putAll(microserviceConfig.getProperties());

		
		this.service.init(microserviceConfig);
		this.retriever.init();
		
		LOGGER.info("Startup");
	}
	
	@PreDestroy
	public void destroy(){
		LOGGER.info("Shutdown");
		// The timer is cancelled before the service is destroyed, so no periodic write fires
		// against a service that is shutting down.
		this.retriever.destroy();
		this.service.destroy();
	}
}
