/*
 * Keeps the configuration, its name and the adapter service in static fields, so objects created
 * outside injection can still reach them. The setters are called by the bootstrap at startup, and
 * each getter returns null until its setter has run.
 */
package com.telbetix.gateway.as400.adapter.conf;

import com.telbetix.gateway.as400.adapter.service.As400AdapterService;

import org.eclipse.microprofile.config.Config;

public class As400ConfigHelper {
	
	private static Config config;
	private static String configName;
	/**
	 * Read by the connector configuration constructor, which keeps whatever reference is stored
	 * here at that moment.
	 */
	private static As400AdapterService service;
	
	public static void setConfig(Config config) {
		As400ConfigHelper.config = config;
	}
	
	public static void setConfigName(String configName) {
		As400ConfigHelper.configName = configName;
	}
	
	public static void setService(As400AdapterService service) {
		As400ConfigHelper.service = service;
	}
	
	public static Config getConfig() {
		return As400ConfigHelper.config;
	}
	
	public static String getConfigName() {
		return As400ConfigHelper.configName;
	}
	
	public static As400AdapterService getService() {
		return As400ConfigHelper.service;
	}
}
