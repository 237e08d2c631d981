package com.telbetix.gateway.commons.microservice.impl;

import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.GtwMicroserviceInterface;
import com.telbetix.gateway.models.registration.RegistrationThread;

import org.slf4j.Logger;

/**
 * Registers the microservice repeatedly. After a failure it retries in 5 seconds. After a success
 * it re-registers every 30 seconds, within the 45 seconds after which the hub counts a registration
 * as not ready. Each result updates the definition's ready flag.
 */
public class RegistrationThreadImpl implements RegistrationThread {

	protected DispatcherInterface outputDispatcher;
	protected Logger LOGGER;
	
	private GtwMicroserviceInterface microservice;
	private boolean alive = true;
	
	private long timeout = 5000;
	
	private Thread registrationThread = null;
	
	private Object lockObject = new Object();
	
 
	
	/**
	 * The thread is only created here. setMicroservice must be called before
	 * startRegistrationThread, which dereferences the microservice.
	 */
	public RegistrationThreadImpl(DispatcherInterface outputDispatcher, Logger logger) {
		this.outputDispatcher = outputDispatcher;
		this.LOGGER = logger;
		setThread();
	}

	
	/*****************************************************************************************************************
	* Set up registration thread
	*****************************************************************************************************************/

	private void setThread() {
		// Settare il consumer thread
		
		Runnable run = new Runnable() {	
			public void run() {
				LOGGER.info("RegistrationThread started");
				while(alive) {
					LOGGER.info("Send registration request");
					if(outputDispatcher.registerMicroservice(microservice.getMicroserviceDefinition())) {
						LOGGER.info("Registration done");
						microservice.getMicroserviceDefinition().setReady(true) ;
						// timeout is reassigned on every pass, so a setTimeout value lasts only
						// until the next attempt.
						timeout = 30000;
					}
					else {
						LOGGER.info("Registration failed");;
						microservice.getMicroserviceDefinition().setReady(false) ;
						timeout = 5000;
					}
					try {
						synchronized (lockObject) {
							// Waiting on lockObject, instead of sleeping, lets
							// stopRegistrationThread wake the loop at once.
							if (!alive) break;
							lockObject.wait(timeout);							
						}
					} catch (InterruptedException e) {
						LOGGER.error("", e);
					}
				}
				LOGGER.info("RegistrationThread stopped" );
			}
		};
		
		registrationThread= new Thread(run);
	}


	@Override
	public void setMicroservice(GtwMicroserviceInterface microservice) {
		 
		this.microservice = microservice;
	}
	

	public GtwMicroserviceInterface getMicroservice() {
		return microservice;
	}

	/**
	 * The definition is always the microservice's own (see setMicroservice), so nothing is kept here.
	 */
	@Override
	public void setMicroserviceDef(GtwMicroserviceDef definition) {
	}

	@Override
	public GtwMicroserviceDef getMicroserviceDef() {
		return microservice.getMicroserviceDefinition();
	}
	
	
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}


	@Override
	public void stopRegistrationThread() {
		// Set before notify, so the woken loop exits instead of registering again.
		alive = false;
		synchronized(lockObject) {
			lockObject.notify();
		}
	}


	@Override
	public void startRegistrationThread() {
		// A Thread can start only once; a second call throws IllegalThreadStateException.
		if(microservice.getMicroserviceDefinition() != null) {

			registrationThread.start();
			
		}
		else {
			LOGGER.error("Fatal error: cannot start a registration thread with null microserviceDef");
		}
	}

}
