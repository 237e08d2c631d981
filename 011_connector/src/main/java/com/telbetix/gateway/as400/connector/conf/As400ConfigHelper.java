/*
 * Static holder through which the bootstrap publishes the config, its name and the connector
 * service to code that reads them statically, such as As400ConfigurationImpl.
 */
package com.telbetix.gateway.as400.connector.conf;

import com.telbetix.gateway.as400.connector.service.As400ConnectorService;

import org.eclipse.microprofile.config.Config;

public class As400ConfigHelper {
	
	/**
	 * Each getter returns null until its matching setter has run, and a later set replaces the
	 * value for every reader.
	 */
	private static Config config;
	private static String configName;
	private static As400ConnectorService service;
	
	public static void setConfig(Config config) {
		As400ConfigHelper.config = config;
	}

	public static void setConfigName(String configName) {
		As400ConfigHelper.configName = configName;
	}
	
	public static void setService(As400ConnectorService service) {
		As400ConfigHelper.service = service;
	}
	
	public static Config getConfig() {
		return config;
	}
	
	public static String getConfigName() {
		return configName;
	}

	public static As400ConnectorService getService() {
		return service;
	}
	
	
}
