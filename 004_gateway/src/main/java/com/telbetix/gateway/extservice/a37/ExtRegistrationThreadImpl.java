package com.telbetix.gateway.extservice.a37;

import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.GtwMicroserviceOutputInterface;
import com.telbetix.gateway.models.registration.RegistrationThread;

import org.slf4j.Logger;

/**
 * Registers the microservice definition repeatedly. The definition's ready flag always reflects
 * the outcome of the last attempt.
 */
public class ExtRegistrationThreadImpl implements RegistrationThread {

	protected GtwMicroserviceOutputInterface outputDispatcher = null;
	protected Logger LOGGER = null;
	private GtwMicroserviceDef microserviceDef = null; 
	private volatile boolean alive = true;
	private long timeout = 5000;
	private Thread registrationThread = null;
	
	public ExtRegistrationThreadImpl(GtwMicroserviceOutputInterface outputDispatcher, Logger logger) {
		this.outputDispatcher = outputDispatcher;
		this.LOGGER = logger;
		setThread();
	};
		
	/**
	 * Create the registration thread
	 */
	private void setThread() {
	
		// Registration loop
		Runnable run = new Runnable() {
			@Override
			public void run() {

				// Registration is repeated even after success: the next wait is 60000 after
				// success and 5000 after failure. A value from setTimeout lasts only until the
				// next attempt.
				while (alive) {
					LOGGER.info("Send registration request");
					// Send the registration message to A37
					// In case of successful operation the microserviceDef is set ready,
					// otherwise not ready
					if (outputDispatcher.registerMicroservice(getMicroserviceDef())) {
						LOGGER.info("Registration done");
						getMicroserviceDef().setReady(true);
						// If registration is OK set timeout to 1 minute to keep 
						// the microservice up-to-date
						timeout = 60000;
					} else {
						// Registration failed
						LOGGER.info("Registration failed");
						getMicroserviceDef().setReady(false);
						// If registration is failed set timeout to 5 seconds (initial value)
						timeout = 5000;
					}
					// Wait to the next cycle...					
					try {
						// The wait is on the Runnable's own monitor. Clearing alive therefore ends
						// the loop only after the current wait expires.
						synchronized(this) {
							this.wait(timeout);
					    }						
					} catch (InterruptedException e) {
						// An interrupt is logged and the loop continues. Only alive becoming false
						// ends it.
						LOGGER.error("", e);
					}
				}
			}
		};
	
		registrationThread = new Thread(run);
	}

	@Override
	public void setMicroserviceDef(GtwMicroserviceDef microserviceDef) {
		this.microserviceDef = microserviceDef;
	}

	@Override
	public GtwMicroserviceDef getMicroserviceDef() {
		return microserviceDef;
	}

	@Override
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	@Override
	public void stopRegistrationThread() {
		alive = false;
	}
	
	@Override
	public void startRegistrationThread() {
		// A Thread can be started only once, so a second call throws IllegalThreadStateException.
		if (getMicroserviceDef() != null) 
			registrationThread.start();
		else LOGGER.error("Fatal error: cannot start a registration thread with null microserviceDef");
	}
}
