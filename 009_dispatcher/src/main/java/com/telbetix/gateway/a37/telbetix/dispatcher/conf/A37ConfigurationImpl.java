/*
 * Supplies the AS400 connector's connection settings from the dispatcher service's microservice
 * definition. The service is fetched from A37ConfigHelper when the constructor runs, so the
 * bootstrap must have set it first. Each getter then reads one "gtwMicroservice.*" key from the
 * definition's other values on every call rather than caching it.
 */
package com.telbetix.gateway.a37.telbetix.dispatcher.conf;

import com.telbetix.as400.telbetix.connector.Configuration;
import com.telbetix.as400.telbetix.connector.Logger;
import com.telbetix.as400.telbetix.connector.SSLStatus;
import com.telbetix.gateway.a37.telbetix.dispatcher.service.A37TelbetixDispatcherService;

import java.util.Optional;

import javax.ejb.Singleton;

@Singleton
public class A37ConfigurationImpl implements Configuration {
	private static final long serialVersionUID = 1L;
	private static A37TelbetixDispatcherService service;

	
	public A37ConfigurationImpl() {
		super();
		service = A37ConfigHelper.getService();
	}

	@Override
	public Integer getCCSID() {
		// Integer.parseInt throws NumberFormatException when the key is missing or not a decimal
		// number. The same holds for the other Integer getters.
		return Integer.parseInt(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.ccsid"));
	}
	
	@Override
	public String getEnvironment() {
		return service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.env");
	}
	
	@Override
	public Integer getMaxIdle() {
		return Integer.parseInt(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.maxidle"));
	}
	
	@Override
	public Integer getMaxTotal() {
		return Integer.parseInt(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.maxtotal"));
	}
	@Override
	public Integer getMinIdle() {
		return Integer.parseInt(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.minidle"));
	}
	@Override
	public String getPassword() {
		return service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.pwd");
	}
	@Override
	public String getServerName() {
		return service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.system");
	}
	@Override
	public String getUserName() {
		return service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.user");
	}
	@Override
	public Logger getLogger() {
		return null;
	}
	@Override
	public SSLStatus getSslStatus() {
			// Any value that SSLStatus.ofValue does not recognise falls back to SSL_DISABLED.
			Optional<SSLStatus> optionalSSL = SSLStatus.ofValue(getSslStatusValue());
			if (optionalSSL.isPresent()) {
				return optionalSSL.get();
			}
			return SSLStatus.SSL_DISABLED;
	}
	private String getSslStatusValue() {
		return service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.ssl");
	}
}
