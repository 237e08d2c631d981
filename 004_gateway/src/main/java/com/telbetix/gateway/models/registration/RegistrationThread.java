/*
 * Declares a component configured with a timeout, a microservice definition and the microservice
 * itself, and controlled through separate start and stop calls.
 */
package com.telbetix.gateway.models.registration;

import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

public interface RegistrationThread {
	
	public void setTimeout(long value);
	public void setMicroserviceDef(GtwMicroserviceDef definition);
	public GtwMicroserviceDef getMicroserviceDef();
	public void setMicroservice(com.telbetix.gateway.models.microservice.GtwMicroserviceInterface microservice);
	public void startRegistrationThread();
	public void stopRegistrationThread();

}
