/*
 * Starts eagerly as a singleton at deployment and loads the named microservice configuration. It
 * then publishes the config, its name and the service into the static helper, and finally
 * initialises the service. On shutdown it logs and tears the service down. The helper has to be
 * filled here before any connector configuration object is built, because that object reads the
 * service from the helper in its constructor and would otherwise hold null.
 */
package com.telbetix.gateway.as400.adapter.bootstrap;

import com.telbetix.gateway.as400.adapter.conf.As400ConfigHelper;
import com.telbetix.gateway.as400.adapter.service.As400AdapterService;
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
public class GtwAs400AdapterBootstrap {
	
	@Inject
	As400AdapterService service;
	
	@Inject
	protected DispatcherInterface gatewayDispatcher;
	
	@Inject
	Config config;
	
	@Inject
	@ConfigProperty(name = "CONFIG_NAME")
	String configName;
	
	@Inject
	CheckFileProperties checkFileProperties;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GtwAs400AdapterBootstrap.class);
	
	@PostConstruct
	public void init() {
		
		/* Get the service configuration */
		
		ConfigSource microserviceConfig = checkFileProperties.getConfig(config, configName, true, true);
		Properties properties = new Properties();
		properties.putAll(microserviceConfig.getProperties());

		// These static setters run before service.init, so anything that reads the helper during
		// initialisation already sees them populated.
		As400ConfigHelper.setConfig(config);
		As400ConfigHelper.setConfigName(configName);
		As400ConfigHelper.setService(service);
		
		service.init(microserviceConfig);
  		LOGGER.info("Startup");
	}
	
	@PreDestroy
	public void destroy() {
  		LOGGER.info("Shutdown");
  		// The shutdown message is logged before the service is destroyed, so it appears even if
  		// destroy throws.
  		service.destroy();
	}
}
