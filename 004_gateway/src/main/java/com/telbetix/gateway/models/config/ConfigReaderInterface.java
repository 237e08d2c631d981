package com.telbetix.gateway.models.config;

import java.util.Map;

/**
 * Reads plug-in configurations from the config manager.
 */
public interface ConfigReaderInterface {

	public GtwMicroserviceConfig getConfig(ConfigType type, String uuid);

	public Map<String, GtwMicroserviceConfig> getConfigurationsList(ConfigType type);

}
