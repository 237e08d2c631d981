/*
 * Supplies the AS400 connection library's Configuration. It reads values from the other-values map
 * in the microservice definition of the service taken from As400ConfigHelper. Each getter reads
 * the map again on every call, so it reflects the current definition. Numeric settings are stored
 * as strings and parsed on each call.
 */
package com.telbetix.gateway.as400.connector.conf;

import com.telbetix.as400.telbetix.connector.Configuration;
import com.telbetix.as400.telbetix.connector.Logger;
import com.telbetix.as400.telbetix.connector.SSLStatus;
import com.telbetix.gateway.as400.connector.service.As400ConnectorService;

import java.util.Optional;

import javax.ejb.Singleton;

@Singleton
public class As400ConfigurationImpl implements Configuration {
	
	private static final long serialVersionUID = 1L;

	private static As400ConnectorService service;

	public As400ConfigurationImpl() {
		super();
		// Copies the service from the static helper into a static field, so the bootstrap must
		// already have called setService. Otherwise service is null and every getter throws
		// NullPointerException.
		service = As400ConfigHelper.getService();
	}

	@Override
	public Integer getCCSID() {
		// Integer.parseInt throws NumberFormatException when the key is missing (null) or is not a
		// decimal integer: "5" gives 5, but "" fails. The same holds for the max and min pool
		// getters.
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
        // When SSLStatus.ofValue finds no match for the gtwMicroservice.ssl text, SSL is reported
        // as disabled.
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
