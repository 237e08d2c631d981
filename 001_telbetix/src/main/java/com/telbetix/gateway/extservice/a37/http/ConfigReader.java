/*
 * Fetches one microservice configuration from a config service over HTTP and turns the JSON body
 * into a GtwMicroserviceConfig with Gson. setConfigServiceURL must be called before getConfig,
 * because the request address is built from that base, the fixed apiPath, a segment chosen by the
 * config type and the uuid. getConfig returns null when the status is not 200 or 201, or when an
 * I/O error is logged.
 */
package com.telbetix.gateway.extservice.a37.http;

import com.google.gson.Gson;
import com.telbetix.gateway.models.config.ConfigReaderInterface;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigReader implements ConfigReaderInterface {

	private String configServiceURL;

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigReader.class);

	public static final String apiPath = "/api/services/";

	public void setConfigServiceURL(String configServiceURL) {
		this.configServiceURL = configServiceURL;
	}

	/**
	 * Reads the configuration from the config micro service
	 * 
	 * @param type A37 or A38
	 * @param uuid the microservice id
	 * @return the configuration or null
	 */
	@Override
	public GtwMicroserviceConfig getConfig(ConfigType type, String uuid) {
		GtwMicroserviceConfig result = null;
		HttpURLConnection connection = null;
		try {
			URL url = null;
			switch (type) {
			case A37:
				url = new URL(configServiceURL + apiPath + "a37configs/" + uuid);
				break;
			case A38:
				url = new URL(configServiceURL + apiPath + "a38configs/" + uuid);
				break;

			}

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-length", "0");
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			// Both limits are 15 seconds. A timeout is an IOException, so it is logged as a
			// warning and the method returns null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.connect();
			int status = connection.getResponseCode();

			// Only 200 and 201 read the body. Any other status falls through without logging and
			// leaves result null.
			switch (status) {
			case 200:
			case 201:
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine strips line endings, so a newline is added back after each line.
					// Gson ignores this whitespace.
					sb.append(line + "\n");
				}
				reader.close();
				String json = sb.toString();
				result = new Gson().fromJson(json, GtwMicroserviceConfig.class);
				break;
			}
		} catch (MalformedURLException ex) {
			LOGGER.error("", ex);
		} catch (IOException ex) {
			LOGGER.warn("Configuration reading failed: " + ex);
		} finally {
			// The connection is released on every path, whether it succeeded or failed. Exceptions
			// from disconnect are swallowed so they cannot replace the result.
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ex) {
				}
			}
		}
		return result;
	}

	/**
	 * Not implemented: always returns null
	 * 
	 * @param type A37 or A38
	 * @return null
	 */
	@Override
	public Map<String, GtwMicroserviceConfig> getConfigurationsList(ConfigType type) {
		return null;
	}

}
