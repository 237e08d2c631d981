/*
 * Supplies the connector library with connection settings by looking up string values in the
 * service's microservice definition. The lookup happens on every getter call, so a changed value
 * is seen on the next call. Numeric settings go through Integer.parseInt, which throws
 * NumberFormatException when the key is absent or the value is not a whole number.
 */
package com.telbetix.gateway.as400.adapter.conf;

import com.telbetix.as400.telbetix.connector.Configuration;
import com.telbetix.as400.telbetix.connector.Logger;
import com.telbetix.gateway.as400.adapter.service.As400AdapterService;

import javax.ejb.Singleton;

@Singleton
public class As400ConfigurationImpl implements Configuration {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so each construction overwrites the single shared reference with whatever the helper
	 * holds at that time.
	 */
	private static As400AdapterService service;
	
	public As400ConfigurationImpl() {
		// The service comes from the static helper rather than by injection. The bootstrap must
		// therefore have called As400ConfigHelper.setService first, or every getter below fails
		// with a NullPointerException.
		service = As400ConfigHelper.getService();
	}
	
	@Override
	public Integer getCCSID() {
		/** CCSID */
		return Integer.parseInt(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.ccsid"));
	}

	@Override
	public String getEnvironment() {
		/** ENVIRONMENT */
		return service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.env");
	}

	@Override
	public Logger getLogger() {
		return null;
	}

	/**
	 * Each of the three pool sizes comes from its own key; for example, a stored value "5" is
	 * returned as the Integer 5.
	 */
	@Override
	public Integer getMaxIdle() {
		/** MAX IDLE */
		return Integer.parseInt(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.maxidle"));
	}

	@Override
	public Integer getMaxTotal() {
		/** MAX TOTAL */
		return Integer.parseInt(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.maxtotal"));
	}

	@Override
	public Integer getMinIdle() {
		/** MIN IDLE */
		return Integer.parseInt(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.minidle"));
	}

	/**
	 * Text settings are returned exactly as stored, without parsing or trimming.
	 */
	@Override
	public String getPassword() {
		/** PASSWORD */
		return service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.pwd");
	}

	@Override
	public String getServerName() {
		/** SYSTEM */
		return service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.system");
	}

	@Override
	public String getUserName() {
		/** userid */
		return service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.user");
	}
}
