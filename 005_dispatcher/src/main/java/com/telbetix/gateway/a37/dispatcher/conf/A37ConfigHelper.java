/*
 * Keeps the config, its name and the dispatcher service in static fields, so classes built outside
 * injection can reach them.
 */
package com.telbetix.gateway.a37.dispatcher.conf;

import com.telbetix.gateway.a37.dispatcher.service.A37DispatcherService;

import org.eclipse.microprofile.config.Config;

public class A37ConfigHelper {
	
	/**
	 * Each getter returns null until its setter has run; the bootstrap sets all three at startup.
	 */
	private static Config config;
	private static String configName;
	private static A37DispatcherService service;
	
	public static void setConfig(Config config) {
		A37ConfigHelper.config = config;
	}
	
	public static void setConfigName(String configName) {
		A37ConfigHelper.configName = configName;
	}
	
	public static void setService(A37DispatcherService service) {
		A37ConfigHelper.service = service;
	}
	
	public static Config getConfig() {
		return config;
	}
	
	public static String getConfigName() {
		return configName;
	}
	
	public static A37DispatcherService getService() {
		return service;
	}
	
}
