/*
 * Loads the hub's own configuration when the container starts, registers it under its
 * gtwMicroservice.UUID value in the manager's shared config-source map, then sets up and starts
 * the queue connection and hands the configuration to the hub service. Shutdown stops the service
 * before disposing of the queue manager, the reverse of startup.
 */
package com.telbetix.gateway.hub.bootstrap;

import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.commons.queue.QueueManager;
import com.telbetix.gateway.hub.manager.MicroserviceManager;
import com.telbetix.gateway.hub.service.HubService;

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
public class GtwHubApplicationBootstrap {

	@Inject
	HubService gatewayService;

	@Inject
	MicroserviceManager microserviceManager;

	@Inject
	Config config;

	@Inject
	@ConfigProperty(name = "CONFIG_NAME")
	String configName;

	@Inject
	QueueManager queueManager;

	@Inject
	CheckFileProperties checkFileProperties;

	private final static Logger LOGGER = LoggerFactory.getLogger(GtwHubApplicationBootstrap.class);

	@PostConstruct
	public void init() {
		ConfigSource microserviceConfig = null;

		// The returned source is used without a null check, so getConfig must return a config here
		// or startup fails at the next statement.
		microserviceConfig = checkFileProperties.getConfig(config, configName, true, false);

		microserviceManager.getConfigSources().put(microserviceConfig.getValue("gtwMicroservice.UUID"),
				microserviceConfig);

		Properties properties = new Properties();
		properties.putAll(microserviceConfig.getProperties());

		LOGGER.info("Startup");

		String durable = properties.getProperty("gtwMicroservice.durableQueues");
		// Only the exact string "1" turns durable queues on; a missing key, "true" or any other
		// value turns them off.
		if ("1".equals(durable)) {
			queueManager.setDurableQueues(true);
		} else {
			queueManager.setDurableQueues(false);
		}

		// The default covers a missing key, and the length check also falls back to "rabbitmq"
		// when the key is present but empty.
		String host = properties.getProperty("gtwMicroservice.queueServerHost", "rabbitmq");
		if (host.length() == 0) {
			host = "rabbitmq";
		}
		// The queue manager is initialised before the hub service gets its configuration.
		queueManager.init(host);
		gatewayService.init(microserviceConfig);
	}

	@PreDestroy
	public void destroy() {
		gatewayService.destroy();
		queueManager.dispose();
	}

}
