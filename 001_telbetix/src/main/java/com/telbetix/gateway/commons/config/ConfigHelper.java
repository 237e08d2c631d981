/*
 * Holds shared constants: configuration, plugin, YAML, deploy, payload and working directories
 * under the user's home; the uuid names of gateway services; API paths; and plugin defaults. The
 * home-based paths are computed once, when the class initializes.
 */
package com.telbetix.gateway.commons.config;

public class ConfigHelper {
	/**
	 * Each directory constant ends with a slash so that file names can be appended directly.
	 */
	public static final String CONFIG_BASEPATH = System.getProperty("user.home") + "/etc/gtw-configuration/";
	public static final String CONFIG_DEFAULT = "microprofile.config";
	public static final String CONFIG_BASEPLUGINSTEMPLATE = System.getProperty("user.home") + "/etc/gtw-plugin-template/";
	public static final String CONFIG_BASEPLUGINSPROPS = System.getProperty("user.home") + "/etc/gtw-plugin-configuration/";
	public static final String CONFIG_BASEYAML = System.getProperty("user.home") + "/etc/gtw-yamlconfig/";
	public static final String CONFIG_A37YAML = CONFIG_BASEYAML + "A37/";
	public static final String CONFIG_A38YAML = CONFIG_BASEYAML + "A38/";
	public static final String CONFIG_DEPLOYBASEPATH = System.getProperty("user.home") + "/etc/gtw-deployable/";
	/**
	 * Resolves to the same directory as CONFIG_DEPLOYBASEPATH followed by "A37/", but the string
	 * is built independently.
	 */
	public static final String CONFIG_DEPLOYA37PATH = System.getProperty("user.home") + "/etc/gtw-deployable/A37/";
	public static final String CONFIG_DEPLOYA38PATH = System.getProperty("user.home") + "/etc/gtw-deployable/A38/";
	public static final String CONFIG_PAYLOADBASEPATH = System.getProperty("user.home") + "/etc/Payloads/";
	public static final String CONFIGFILE_EXTENSION = ".properties";
	
	//UUIDs
	public static final String CONFIG_UUID_TELBETIX_ADAPTER = "TELBETIX-ADAPTER";
	/**
	 * These uuids name services; ConfigReaderImpl adds ".in" to CONFIG_UUID_CONFIG_MANAGER to
	 * build the routing key of its requests.
	 */
	public static final String CONFIG_UUID_HUB = "HUB";
	public static final String CONFIG_UUID_DEPLOYER = "DEPLOYER";
	public static final String CONFIG_UUID_AS400_CONNECTOR = "AS400-CONNECTOR";
	public static final String CONFIG_UUID_A37_TELBETIX_DISPATCHER = "A37-TELBETIX-DISPATCHER";
	public static final String CONFIG_UUID_A37_INFLUXDB_DISPATCHER = "A37-INFLUXDB-DISPATCHER";
	public static final String CONFIG_UUID_A37_MQTT_DISPATCHER = "A37-MQTT-DISPATCHER";
	public static final String CONFIG_UUID_CONFIG_MANAGER = "CONFIG-MANAGER";	
	public static final String CONFIG_UUID_LOGGER = "LOGGER";
	public static final String CONFIG_UUID_RESOURCE_MANAGER = "RESOURCE-MANAGER";
	
	public static final String CONFIG_UUID_AS400_LISTENER= "AS400-LISTENER";
	
	public static final String CONFIG_UUID_DUMMY_PRODUCER= "DUMMY-PRODUCER";
	public static final String CONFIG_UUID_DUMMY_CONSUMER= "DUMMY-CONSUMER";

	
	public static final String CONFIG_WORKINGDIR = System.getProperty("user.home") + "/etc/gtw-workingdir/";
	/**
	 * These are bare file names, meant to be joined to CONFIG_WORKINGDIR.
	 */
	public static final String CONFIG_WORKINGDIR_MICROSERVICEACTIVE = "activePlugins.txt";
	public static final String CONFIG_WORKINGDIR_QUEUEREADCHECK = "queueReadCheck.txt";
	
	public static final String CONFIG_APIPATH = "/api/services";
	public static final String CONFIG_EVENTPATH = "/api/events";
	/**
	 * Unlike the other directories, this path has no trailing slash.
	 */
	public static final String CONFIG_PLUGINS_CACHE_DIR = CONFIG_WORKINGDIR + "plugins-cache";
	public static final String CONFIG_DEFAULT_IP = "localhost";
	public static final String CONFIG_DEFAULT_PLUGINS_URL = "http://localhost";
	/**
	 * The port is kept as a string and apart from CONFIG_DEFAULT_PLUGINS_URL, so a caller must
	 * join the two itself.
	 */
	public static final String CONFIG_DEFAULT_PLUGINS_PORT = "8080";
}
