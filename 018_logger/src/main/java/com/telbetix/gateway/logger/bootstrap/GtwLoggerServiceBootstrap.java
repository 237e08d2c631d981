/*
 * Runs once at application startup as a singleton: it loads the microservice configuration, copies
 * it into Properties, sets up the named loggers from it, records a startup entry under the
 * microservice UUID, and then starts the logger service; on shutdown it logs and stops the
 * service.
 */
package com.telbetix.gateway.logger.bootstrap;

import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.logger.service.LoggerManager;
import com.telbetix.gateway.logger.service.LoggerService;

import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.inject.Inject;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.eclipse.microprofile.config.spi.ConfigSource;

@Startup
@Singleton
public class GtwLoggerServiceBootstrap {

	@Inject
	LoggerService loggerService;
	
	@Inject
	LoggerManager loggerManager;
	
	@Inject
	Config config;

	@Inject
	@ConfigProperty(name = "CONFIG_NAME")
	String configName;

	@Inject
	CheckFileProperties checkFileProperties;

	@PostConstruct
	public void init() {
		ConfigSource microserviceConfig = checkFileProperties.getConfig(config, configName, true, true);
		Properties properties = new Properties();
        properties.putAll(microserviceConfig.getProperties());
		loggerManager.init(properties);
		// Logged after loggerManager.init has built the logger map and logs path, and before the
		// service itself is started.
		loggerService.logInfo(properties.getProperty("gtwMicroservice.UUID"), "Startup");
		//starto il logger
		loggerService.init(microserviceConfig);
	}
	
	@PreDestroy
	public void destroy() {
		loggerService.logInfo("Shutdown");
		loggerService.destroy();
	}
}
