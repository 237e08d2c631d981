/*
 * Runs once when the application starts, as a singleton bean. It loads the microservice settings
 * selected by CONFIG_NAME, starts the deployer service with them and then asks the async manager
 * to autostart plugins. On shutdown it tears the deployer service down.
 */
package com.telbetix.gateway.deployer.bootstrap;

import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.deployer.service.DeployerManagerAsync;
import com.telbetix.gateway.deployer.service.DeployerService;

import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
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
public class GtwDeployerServiceBootstrap {

	@Inject
	DeployerService pluginWrapper;
	
	@EJB
	DeployerManagerAsync managerAsync;

	@Inject
	Config config;
	
	/**
	 * MicroProfile Config must resolve CONFIG_NAME when the bean is injected, and its value
	 * chooses which settings getConfig returns below.
	 */
	@Inject
	@ConfigProperty(name = "CONFIG_NAME")
	String configName;
	

	@Inject
	CheckFileProperties checkFileProperties;

	
	private static final Logger LOGGER = LoggerFactory.getLogger(GtwDeployerServiceBootstrap.class);

	@PostConstruct
	public void init() {		
		ConfigSource configMicroservice = checkFileProperties.getConfig(config, configName, true, true);
		
		Properties p = new Properties();
		p.putAll(configMicroservice.getProperties());
		// The deployer service is started before autostartPlugins is called, so plugin startup
		// runs against a service that already holds its configuration.
		pluginWrapper.init(configMicroservice);
		LOGGER.info("Startup");
		managerAsync.autostartPlugins();
	}

	@PreDestroy
	public void destroy() {
		LOGGER.info("Shutdown");
		pluginWrapper.destroy();
	}

}
