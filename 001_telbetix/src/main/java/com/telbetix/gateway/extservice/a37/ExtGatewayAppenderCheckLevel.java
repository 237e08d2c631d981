package com.telbetix.gateway.extservice.a37;

import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import javax.enterprise.context.ApplicationScoped;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the LOGGER microservice definition once a minute on its own thread and caches its level.
 */
@ApplicationScoped
public class ExtGatewayAppenderCheckLevel {

    protected DispatcherInterface outputDispatcher;
	private static final Logger LOGGER = LoggerFactory.getLogger(ExtGatewayAppenderCheckLevel.class);
	/**
	 * Stays "" until the first check completes.
	 */
	private String level = "";
	private String uuid = "";
	private boolean alive = true;;
	private Thread thread;

    public void init(DispatcherInterface outputDispatcher, String uuid) {
        this.outputDispatcher = outputDispatcher;
		this.uuid = uuid;
		this.startThread();
    }

    public void destroy() {
        LOGGER.info("Stop check level thread");
		// Clearing the flag and interrupting the sleep ends the thread at once, so it does not
		// keep the JVM of a destroyed plug-in running.
		this.alive = false;
		if (thread != null) thread.interrupt();
    }	

    /**
     * This method start the thread used to checkLevel.
     */
	private void startThread() {
		LOGGER.info("Start check level thread");
		Runnable consumer = new Runnable() {
			public void run() {
				// Interruption is swallowed; destroy interrupts after clearing the alive flag,
				// which ends the loop.
				while(alive) {
					LOGGER.debug("Controllo level logger microservice " + uuid);
					checkLevel();
					try {
						// 1 * 60 * 1000 = 60000 ms, one minute between checks.
						Thread.sleep(1 * 60 * 1000);
					} catch (InterruptedException e) {
						//nothing
					}
				}
			}
		};
		thread = new Thread(consumer);
		thread.start();
	}

	public String getLevel() {
		return this.level;
	}
	
	private void checkLevel() {
		Response response = null;	
		try {
			GtwMicroserviceDef microservice = this.outputDispatcher.getMicroserviceDefinition("LOGGER");		
			if (microservice != null){
				this.level = microservice.getOtherValues().get("gtwMicroservice.level");
			} else {
				// Set to "0" when LOGGER has no definition. When an exception is thrown, the
				// previous level is kept.
				this.level = "0";
			}
		} catch (Exception e) {
			LOGGER.error("", e);
		} finally {
			if (response != null) response.close();
		}
	}	
}
