/*
 * Runs as a singleton that is created eagerly at deployment. Its construction hook loads the
 * microservice configuration, named by the CONFIG_NAME property, through checkFileProperties and
 * hands it to the service's init. The matching destroy hook shuts the service down when the
 * container removes the bean, so the service's lifecycle is bound to this bean.
 */
package com.telbetix.gateway.dummy.producer.bootstrap;

import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.dummy.producer.service.DummyProducerService;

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
public class GtwDummyProducerBootstrap {

  @Inject
  DummyProducerService service;

  @Inject
  Config config;

  @Inject
  @ConfigProperty(name = "CONFIG_NAME")
  String configName;

  @Inject
  CheckFileProperties checkFileProperties;

  private static final Logger LOGGER =
      LoggerFactory.getLogger(GtwDummyProducerBootstrap.class);

  @PostConstruct
  public void init() {
    ConfigSource microserviceConfig =
        checkFileProperties.getConfig(config, configName, true, true);
    Properties properties = new Properties();
    properties.putAll(microserviceConfig.getProperties());
    // The service receives the loaded ConfigSource itself, not the Properties copy built above.
    service.init(microserviceConfig);
    LOGGER.info("Startup");
  }

  @PreDestroy
  public void destroy() {
    // Logging comes first, so the shutdown entry is written even if service.destroy throws.
    LOGGER.info("Shutdown");
    service.destroy();
  }
}
