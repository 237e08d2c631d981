/*
 * Fetches a microservice configuration over HTTP from a configuration service and maps the JSON
 * reply onto GtwMicroserviceConfig with Gson. setConfigServiceURL must be called before getConfig,
 * which builds the request path from the config type and uuid. Every failure, and every status
 * other than 200 or 201, yields null rather than an exception.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * External service initial configuration reading.
 */
public class ConfigReader implements ConfigReaderInterface {


	/**
	 * Base URL that getConfig puts in front of the type-specific path; it stays null until
	 * setConfigServiceURL runs.
	 */
	private String configServiceURL;

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigReader.class);

	public void setConfigServiceURL(final String configServiceURL) {
		this.configServiceURL = configServiceURL;
	}

	@Override
	public GtwMicroserviceConfig getConfig(final ConfigType type, final String uuid) {
		GtwMicroserviceConfig result = null;

		HttpURLConnection connection = null;
		try {

			URL u = null;
			switch (type) {
				case A37:
					u = new URL(configServiceURL + "/api/a37configs/" + uuid);
					break;
				case A38:
					u = new URL(configServiceURL + "/api/a38configs/" + uuid);
					break;
			}

			connection = (HttpURLConnection) u.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-length", "0");
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.connect();

			int status = connection.getResponseCode();

			// Only 200 and 201 are read; any other status falls through and leaves result null.
			switch (status) {
				case 200:
				case 201:
					final BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					final StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						// Each line gets its newline back, since readLine strips line terminators.
						sb.append(line + "\n");
					}
					br.close();

					final String json = sb.toString();

					result = new Gson().fromJson(json, GtwMicroserviceConfig.class);
			}

		} catch (final MalformedURLException e) {
			// MalformedURLException is a subclass of IOException, so it must be caught first to be
			// logged at error level rather than as a warning.
			LOGGER.error("", e);
		} catch (final IOException e) {
			LOGGER.warn("Configuration reading failed: " + e);
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (final Exception e) {

				}
			}
		}

		return result;
	}


}
