package com.telbetix.gateway.models.config;

/**
 * Kind of plug-in configuration: A37 (IoT connectors) or A38 (web-service connectors).
 */
public enum ConfigType {
	A37, A38;
}
