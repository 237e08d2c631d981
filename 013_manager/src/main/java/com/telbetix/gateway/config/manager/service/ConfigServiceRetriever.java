/*
 * Periodically rewrites all A37 and A38 configurations. init creates one container interval timer
 * from the service definition. Each expiry starts both asynchronous writes, and destroy cancels
 * that timer.
 */
package com.telbetix.gateway.config.manager.service;

import com.telbetix.gateway.models.config.ConfigType;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.inject.Inject;

@Singleton
public class ConfigServiceRetriever {

	@Inject
	ConfigService service;

	@Inject
	private ConfigManagerAsync manager;

	@Resource
	SessionContext context;

	private Timer timer;

	public void init(){


		// Both values are milliseconds: a delay of 60000 and a sleep of 300000 give a first run
		// after one minute, then one every five minutes. A missing or non-numeric key makes
		// parseLong throw NumberFormatException, and no timer is created.
		timer = context.getTimerService().createTimer(Long.parseLong(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.delay")), 
				Long.parseLong(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.sleep")), "ConfigServiceRetriecver_Timeout");

	}


	public void destroy(){


		// Only the timer created by init is cancelled. Before init the field is null, so nothing
		// matches.
		for(final Object obj : context.getTimerService().getTimers()) {
			Timer t = (Timer)obj;
			if(t.equals(timer)) {
				t.cancel();
			}  
		}

	}


	@Timeout
	private void writeConfiguration(Timer timer){

		// Both calls are asynchronous, so the timeout returns at once and the A37 and A38 writes
		// may overlap.
		manager.writeConfigurations(ConfigType.A37);
		manager.writeConfigurations(ConfigType.A38);

	}

}
