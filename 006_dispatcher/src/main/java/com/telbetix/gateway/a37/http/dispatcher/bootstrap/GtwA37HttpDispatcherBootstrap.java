/*
 * Starts the HTTP dispatcher once at application startup and shuts it down at undeployment. init
 * loads the configuration source named by CONFIG_NAME and initialises the dispatcher service with
 * it, which in turn initialises the event service when the base init succeeds. It then starts the
 * stack event dispatcher, passing it the event service. destroy stops the dispatcher thread first
 * and only then destroys the service, which also destroys the event service.
 */
package com.telbetix.gateway.a37.http.dispatcher.bootstrap;

import com.telbetix.gateway.a37.http.dispatcher.service.A37HttpDispatcherEventService;
import com.telbetix.gateway.a37.http.dispatcher.service.A37HttpDispatcherService;
import com.telbetix.gateway.a37.http.dispatcher.service.A37HttpStackEventDispatcher;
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
public class GtwA37HttpDispatcherBootstrap {

  @Inject
  A37HttpDispatcherService service;

  @Inject
  A37HttpStackEventDispatcher stackEventDispatcher;

  @Inject
  A37HttpDispatcherEventService eventService;

  @Inject
  Config config;

  @Inject
  @ConfigProperty(name = "CONFIG_NAME")
  String configName;

  @Inject
  CheckFileProperties checkFileProperties;

  private static final Logger LOGGER = LoggerFactory.getLogger(GtwA37HttpDispatcherBootstrap.class);

  @PostConstruct
  public void init() {
    ConfigSource microserviceConfig = checkFileProperties.getConfig(config, configName, true, true);

    service.init(microserviceConfig);
    LOGGER.info("Startup");

    stackEventDispatcher.init(10, eventService);
  }

  @PreDestroy
  public void destroy() {
    service.logInfo("Shutdown");

    // The thread is stopped before service.destroy so the event service is not torn down while the
    // dispatcher is still running.
    stackEventDispatcher.stopThread();

    service.destroy();
  }

}
