/*
 * Starts the A38 service when the application deploys and stops it on shutdown. At startup it
 * loads the microservice config source named by CONFIG_NAME and passes it to the plugin wrapper's
 * init, which launches the asynchronous plugin start. At shutdown it tears the wrapper down only
 * when the wrapper reports itself initialized.
 */
package com.telbetix.gateway.service.a38.bootstrap;

import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.service.a38.plugin.A38PluginWrapper;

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
public class GtwServiceA38Bootstrap {

  @Inject
  A38PluginWrapper pluginWrapper;
  
  @Inject
  Config config;
  
  @Inject
  @ConfigProperty(name="CONFIG_NAME")
  String configName;
  
  @Inject
  CheckFileProperties checkFileProperties;
  
  private static final Logger LOGGER = LoggerFactory.getLogger(GtwServiceA38Bootstrap.class);

  @PostConstruct
  public void init() {
    
    Properties configProp=null;
    
    ConfigSource microserviceConfig=checkFileProperties.getConfig(config, configName,true,true);
    configProp=new Properties();
    configProp.putAll(microserviceConfig.getProperties());
    pluginWrapper.init(microserviceConfig);
    
    LOGGER.info("Startup");
  }

  @PreDestroy
  public void destroy() {
    LOGGER.info("Shutdown");
    // initialized() is true only after the asynchronous start has set the wrapper alive and the
    // plugin answers ping, so destroy() is skipped when shutdown comes during startup or when no
    // plugin was connected.
    if(pluginWrapper.initialized()) {  
       pluginWrapper.destroy();
    }  
  }
}
