/*
 * Forwards Logback events to the gateway's logger service as dispatcher messages, falling back to
 * standard output when there is no service or a message cannot be delivered. On each event, append
 * first runs init, which looks up the dispatcher, the check-level bean and the utilities through
 * CDI once. It then selects the current microservice, takes its uuid as the sender id, and
 * branches on the event level. Every outgoing message has routing key "LOGGER.in", a LOG payload
 * and a three-letter level tag before the text. When an event carries a non-empty marker, a second
 * copy is sent under uuid plus the marker. Debug events pass only when the check-level bean allows
 * them.
 */
package com.telbetix.gateway.commons.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.commons.utilities.Utilities;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;

import java.util.Iterator;
import java.util.List;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

public class GatewayAppender extends AppenderBase<ILoggingEvent> {
	
	/**
	 * These four are null until the first event, because init fills the first three through a CDI
	 * lookup and append sets service on each event.
	 */
	protected DispatcherInterface eventDispatcher;
	protected GatewayAppenderCheckLevel checkLevel;
	protected Utilities utilities;
	protected MicroserviceImpl service;

	/**
	 * Sender id for outgoing messages, reassigned on every event from the selected service and
	 * also printed by sysOut.
	 */
	private String uuid = "";
	
	boolean initialized = false;//se true init è stato elaborato
	
	/**
	 * Resolves the CDI beans on the first event only. Later calls do nothing while initialized is true.
	 */
	public void init()
	{
		if (initialized == false)
		{
			Instance<DispatcherInterface> eventDispatcherInstance;
			eventDispatcherInstance = CDI.current().select(DispatcherInterface.class);
			eventDispatcher = eventDispatcherInstance.get();
			
			Instance<GatewayAppenderCheckLevel> instance;
			instance = CDI.current().select(GatewayAppenderCheckLevel.class);
			checkLevel = instance.get();
			
			Instance<Utilities> utilitiesInstance;
			utilitiesInstance = CDI.current().select(Utilities.class);
			utilities = utilitiesInstance.get();
			
			initialized = true;
		}
	}
	
	@Override
	protected void append(ILoggingEvent event) {
		// init must run first, because utilities is null until it does; the service is selected
		// again for each event.
		init();
		service = utilities.selectService();
		if (service == null)
		{
			// With no service the event text goes to stdout, prefixed by the uuid left over from
			// the previous event.
			sysOut("Service not found");
			sysOut(event.getFormattedMessage());
			return;
		}
		
		this.uuid = service.getMicroserviceDefinition().getUuid();

		// Events from this one logger get a separate sender id, e.g. "abc" becomes "abc_EVT".
		if (event.getLoggerName().equals("com.telbetix.gateway.a37.dispatcher.service.A37DispatcherEventService"))
			this.uuid = this.uuid + "_EVT";
		
		// Levels without a case here, such as TRACE, match nothing and are dropped.
		switch (event.getLevel().toInt())
		{
		case Level.INFO_INT:
			if (event.getMarker() == null)
				logInfo(event.getFormattedMessage(),"");
			else
				logInfo(event.getFormattedMessage(),event.getMarker().getName().trim());
			
			break;
		case Level.DEBUG_INT:
			
			
			// Level "0", which the check-level bean stores when the "LOGGER" definition is absent,
			// suppresses every debug event.
			if (checkLevel.getLevel().equals("0")) return;
			
			// Logger names are matched by prefix: with names ["com.telbetix.gateway.a37"], a
			// logger "com.telbetix.gateway.a37.dispatcher.X" passes and "org.hibernate.Y" does
			// not.
			List<String> names = checkLevel.getNames();
			if (names.size() > 0)
			{
				Iterator<String> i = names.iterator();
				boolean log = false; 
			    while(i.hasNext())
			    {
			    	String s = i.next();
			    	if (event.getLoggerName().startsWith(s))
			    	{
			    		log = true;
			    		break;
			    	}
			    }
			    
			    // A non-matching logger is reported to the check-level bean, which warns once per
			    // name, and the event is dropped.
			    if (log == false)
			    {
			    	checkLevel.checkLoggerAble(event.getLoggerName());
					return;
			    }
				
				if (event.getMarker() == null)
					logDebug(event.getFormattedMessage(),"");
				else
					logDebug(event.getFormattedMessage(),event.getMarker().getName().trim());
				
				break;
			}
			else
			{
				// An empty name list blocks all debug output, and each logger is reported in the
				// same way.
				checkLevel.checkLoggerAble(event.getLoggerName());
				return;
			}
			
		case Level.WARN_INT:
			
			if (event.getMarker() == null)
				logWarn(event.getFormattedMessage(),"");
			else
				logWarn(event.getFormattedMessage(),event.getMarker().getName().trim());
			
			break;
		case Level.ERROR_INT:
			// An empty message is skipped, but an attached throwable is still sent.
			if (event.getFormattedMessage().isEmpty() == false)
				logError(event.getFormattedMessage());
			
			if (event.getThrowableProxy() != null)
			{
				// The proxy is cast to Logback's concrete ThrowableProxy to reach the original
				// Throwable.
				final ThrowableProxy throwable = (ThrowableProxy) event.getThrowableProxy();
				logError(throwable.getThrowable());
			}
			
			break;
		}
	}
	
	/**
	 * Sends "INF" plus the text under uuid and, if the marker is non-empty, a second copy under
	 * uuid plus the marker, e.g. "abc" and "AUDIT" give "abcAUDIT".
	 */
	private void logInfo(String message, String marker)
	{
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("INF" + message.toString());
		logMessage.setPayload(payloadObj);
		
		sendMessage(logMessage, uuid);
		
		if (marker.isEmpty() == false)
		{
			logMessage = new GtwMessage();
			logMessage.setFrom(uuid + marker);
			logMessage.setRoutingKey("LOGGER.in");
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			payloadObj.setValue("INF" + message.toString());
			logMessage.setPayload(payloadObj);
			
			sendMessage(logMessage, uuid + marker);
		}
	}
	
	/**
	 * Follows the logInfo scheme with the tag "DBG".
	 */
	private void logDebug(String message, String marker)
	{
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("DBG" + message.toString());
		logMessage.setPayload(payloadObj);
		
		sendMessage(logMessage, uuid);
		
		if (marker.isEmpty() == false)
		{
			logMessage = new GtwMessage();
			logMessage.setFrom(uuid + marker);
			logMessage.setRoutingKey("LOGGER.in");
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			payloadObj.setValue("DBG" + message.toString());
			logMessage.setPayload(payloadObj);
			
			sendMessage(logMessage, uuid + marker);
		}
	}
	
	/**
	 * Follows the logInfo scheme with the tag "WAR".
	 */
	private void logWarn(String message, String marker)
	{
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("WAR" + message.toString());
		logMessage.setPayload(payloadObj);
		
		sendMessage(logMessage, uuid);
		
		if (marker.isEmpty() == false)
		{
			logMessage = new GtwMessage();
			logMessage.setFrom(uuid + marker);
			logMessage.setRoutingKey("LOGGER.in");
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			payloadObj.setValue("WAR" + message.toString());
			logMessage.setPayload(payloadObj);
			
			sendMessage(logMessage, uuid + marker);
		}
	}
	
	/**
	 * Sends one message with the tag "ERR" and no marker copy.
	 */
	private void logError(String message)
	{
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("ERR" + message.toString());
		logMessage.setPayload(payloadObj);
		
		sendMessage(logMessage, uuid);
	}
	
	private void logError(Throwable exception)
	{
		// Holds this appender's monitor so that the lines of two exceptions logged through here do
		// not interleave; any exception raised while sending is swallowed.
		synchronized (this) {
			try
			{
				
				logError(exception.toString());
				logError("Cause: " + exception.getCause());
				logError("Message: " + exception.getMessage());
				
				final StackTraceElement[] stack = exception.getStackTrace();
				// One message per stack frame, formatted as e.g. "com.x.Foo (run: 42)".
				for (int i = 0; i <= stack.length - 1; i++)
					logError(stack[i].getClassName() + " (" + stack[i].getMethodName() + ": " + stack[i].getLineNumber() + ")");
			
			}catch (Exception e)
			{
			}
		}
	}
	
	private boolean sendMessage(GtwMessage logMessage, String microserviceUUID) {
		boolean log = false;

		// Missing timestamps are set to the current epoch milliseconds and missing TTLs to 1000.
		if (logMessage.getTimestamp() == null)
			logMessage.setTimestamp(Long.valueOf(System.currentTimeMillis()));
		
		if (logMessage.getTTL() == null)
			logMessage.setTTL(Long.valueOf(1000));
		
		try {
			// If the dispatcher returns false or throws, the message is handed to the fallback;
			// the result reports delivery.
			log = eventDispatcher.sendMessage(logMessage);
			if (log == false) {
				manageUndeliveredMessage(logMessage, microserviceUUID);
			}
		} catch (Exception e) {
			manageUndeliveredMessage(logMessage, microserviceUUID);
			log = false;
		}

		
		return log;
		
	}
	
	private void sysOut(String message)
	{
		System.out.println(uuid + " " + message);
	}

	/**
	 * For LOG payloads it prints the text without its level tag, so "WARdisk full" prints as "disk
	 * full"; other payloads are logged again through logInfo.
	 */
	private void manageUndeliveredMessage(GtwMessage undeliveredMessage, String microserviceUUID) {
		if (undeliveredMessage.getPayload().getType().equals(PayloadType.LOG))
			sysOut("Undelivered message from " + undeliveredMessage.getFrom() + " with routingKey "
					+ undeliveredMessage.getRoutingKey() + " *** Original message: "
					+ undeliveredMessage.getPayload().getValue().substring(3));
		else
			logInfo("Undelivered message from " + undeliveredMessage.getFrom() + " with routingKey "
					+ undeliveredMessage.getRoutingKey(), "");
	}
}
