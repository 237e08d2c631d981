/*
 * Pairs a microservice definition with the time, in milliseconds, it last registered; the manager
 * marks entries older than REGISTRATION_TIMEOUT times UNREADY_RATIO, 45000 ms, as not ready.
 */
package com.telbetix.gateway.hub.manager;

import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

public class MicroserviceRegistration {
	public static final double UNREADY_RATIO = 1.5;
	public static final long REGISTRATION_TIMEOUT = 30000;
	
	long timestamp = 0;
	GtwMicroserviceDef microserviceDef;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public GtwMicroserviceDef getMicroserviceDef() {
		return microserviceDef;
	}

	public void setMicroserviceDef(GtwMicroserviceDef microserviceDef) {
		this.microserviceDef = microserviceDef;
	}

}
