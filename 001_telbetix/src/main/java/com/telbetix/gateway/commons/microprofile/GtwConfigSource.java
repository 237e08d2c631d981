package com.telbetix.gateway.commons.microprofile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.microprofile.config.spi.ConfigSource;

/**
 * Config source made of properties, named by the caller (a file name such as gtw-hub.properties,
 * or a microservice uuid). Its map is mutable: missing keys can be added to it.
 */
public class GtwConfigSource implements ConfigSource {

	private final String name;
	private final Map<String, String> properties = new HashMap<String, String>();

	/**
	 * Later properties in the list override earlier ones.
	 */
	public GtwConfigSource(String name, List<Properties> props) {
		this.name = name;
		for (Properties p : props) {
			for (String key : p.stringPropertyNames()) {
				properties.put(key, p.getProperty(key));
			}
		}
	}

	@Override
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * Abstract in the MicroProfile Config version of the server, so it is implemented here.
	 */
	@Override
	public Set<String> getPropertyNames() {
		return properties.keySet();
	}

	@Override
	public String getValue(String propertyName) {
		return properties.get(propertyName);
	}

	@Override
	public String getName() {
		return name;
	}
}
