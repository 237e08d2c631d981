/*
 * Holds the runtime logging settings that GatewayAppender reads. init(uuid) starts a background
 * thread that, once a minute, fetches the "LOGGER" microservice definition from the dispatcher,
 * stores its level value and splits its space-separated list of logger names. The appender reads
 * these through getLevel and getNames, and reports each logger it refuses through checkLoggerAble.
 * destroy stops the thread the next time it wakes.
 */
package com.telbetix.gateway.commons.logback;

import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class GatewayAppenderCheckLevel {
	
	@Inject
	protected DispatcherInterface outputDispatcher;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GatewayAppenderCheckLevel.class);
	private String level = "";
	private List<String> logNames = null;
	private List<String> loggerNotAble = new ArrayList<String>();
	private String uuid = "";
	private volatile boolean alive = true;
	/**
	 * Incremented by destroy, so a thread started before a destroy exits even if a later init sets
	 * alive back to true.
	 */
	private volatile int generation = 0;

	public void init(String uuid) {
		this.uuid = uuid;
		alive = true;
		startThread();
	}

	public void destroy() {
		LOGGER.info("Stop check level thread");
		alive = false;
		generation++;
	}
	
	private void startThread() {

		LOGGER.info("Start check level thread");
		final int myGeneration = generation;
		
		Runnable consumer = new Runnable() {
			public void run() {
				while (alive && generation == myGeneration) {
					checkLevel();
					checkLoggerNamesToLog();
					
					try {
						// The pause between refreshes is 60 seconds and interrupts are ignored, so
						// a stopped thread can take up to a minute to exit.
						Thread.sleep(60 * 1000);
					} catch (InterruptedException e) {
					}
					
				}
			}
		};

		new Thread(consumer).start();
	}
	
	public String getLevel()
	{
		return level;
	}
	
	public List<String> getNames()
	{
		return logNames;
	}
	
	public void checkLoggerAble(String name)
	{
		// Warns once per logger name; the list is replaced on each name refresh, so the warning
		// can appear again after the next refresh.
		if (loggerNotAble.contains(name) == false)
		{
			loggerNotAble.add(name);
			LOGGER.warn("ATTENTION!!! Logger: "+ name +" not able to log");
		}
	}
	
	
	private void checkLevel() {
		LOGGER.debug("Controllo level logger microservice " + uuid);

		Response response = null;
		try {
			GtwMicroserviceDef microservice = outputDispatcher.getMicroserviceDefinition("LOGGER");
			if (microservice != null)
			{
				level = microservice.getOtherValues().get("gtwMicroservice.level");
			}
			else
			{
				// A missing definition yields "0", which turns off debug output in the appender.
				level = "0";
			}

		} catch (Exception e) {
			LOGGER.error("", e);
			// On failure the level keeps its previous value.
			return;
		} finally {
			if (response != null)
				response.close();
		}
	}
	
	private void checkLoggerNamesToLog() {
		LOGGER.debug("Controllo name logger to log " + uuid);

		Response response = null;
		try {
			GtwMicroserviceDef microservice = outputDispatcher.getMicroserviceDefinition("LOGGER");
			if (microservice != null)
			{
				String names = microservice.getOtherValues().get("gtwMicroservice.loggerNamesToLog");
				if (names.isEmpty() == false) 
				{
					// For example, "com.a org.b" becomes ["com.a", "org.b"], which the appender
					// matches as prefixes.
					logNames = Arrays.asList(names.split(" "));
				}
				else
					logNames = new ArrayList<String>();
				
				loggerNotAble = new ArrayList<String>();
			}	

		} catch (Exception e) {
			LOGGER.error("", e);
			return;
		} finally {
			if (response != null)
				response.close();
		}
	}

}
