/*
 * Logback appender that turns each logging event into a gateway message: the level picks a
 * three-letter prefix for the formatted text, the message is sent from the microservice UUID to
 * the LOGGER.in routing key, and LoggerService.manageInvokeRequest handles it.
 */
package com.telbetix.gateway.logger.service;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;

import javax.enterprise.inject.spi.CDI;

public class LoggerAppender extends AppenderBase<ILoggingEvent>{

	LoggerService loggerService;
	boolean ok = false;
	
	/**
	 * Looks up the LoggerService bean through CDI on the first event only; once the ok flag is
	 * set, later calls skip the lookup and reuse the stored bean.
	 */
	public void init() {
		if(!ok) {
			loggerService = CDI.current().select(LoggerService.class).get();
			ok = true;
		}
	}
	
	@Override
	protected void append(ILoggingEvent event) {
		//simulo il messaggio gtw
		init();
		String uuid = loggerService.getMicroserviceDefinition().getUuid(); 
		GtwMessage logMessage = new GtwMessage();
		// The cases are Logback's level integers, DEBUG through ERROR; an event at any other
		// level, such as TRACE, leaves the message without sender or payload, and it is still
		// passed on below.
		switch(event.getLevel().toInt()) {
			
			case 10000:
				//debug
				logMessage.setFrom(uuid);
				logMessage.setRoutingKey("LOGGER.in");
				PayloadObject payloadObj = new PayloadObject();
				payloadObj.setType(PayloadType.LOG);
				payloadObj.setValue("DBG" + event.getFormattedMessage());
				logMessage.setPayload(payloadObj);								
				break;
				
			case 20000:
				//info
				logMessage.setFrom(uuid);
				logMessage.setRoutingKey("LOGGER.in");
				payloadObj = new PayloadObject();
				payloadObj.setType(PayloadType.LOG);
				payloadObj.setValue("INF" + event.getFormattedMessage());
				logMessage.setPayload(payloadObj);								
				break;
				
			case 30000:
				//warning
				logMessage.setFrom(uuid);
				logMessage.setRoutingKey("LOGGER.in");
				payloadObj = new PayloadObject();
				payloadObj.setType(PayloadType.LOG);
				payloadObj.setValue("WAR" + event.getFormattedMessage());
				logMessage.setPayload(payloadObj);								
				break;

			case 40000:
				//error
				logMessage.setFrom(uuid);
				logMessage.setRoutingKey("LOGGER.in");
				payloadObj = new PayloadObject();
				payloadObj.setType(PayloadType.LOG);
				payloadObj.setValue("ERR" + event.getFormattedMessage());
				logMessage.setPayload(payloadObj);								
				break;
				
		}
		loggerService.manageInvokeRequest(logMessage);
	}

}
