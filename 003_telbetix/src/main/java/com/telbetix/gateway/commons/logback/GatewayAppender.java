/*
 * Logback appender that forwards log events as gateway messages to the "LOGGER.in" routing key
 * instead of writing them locally. append resolves its CDI collaborators on first use, takes the
 * sender uuid from the current microservice and picks a per-level helper. Each helper prefixes the
 * text with a three-letter level code, wraps it in a LOG payload and hands it to sendMessage.
 * sendMessage fills in the timestamp and TTL, dispatches the message and, on failure, falls back
 * to standard output through manageUndeliveredMessage. The uuid field is shared state: every
 * append rewrites it and every helper reads it.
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

import javax.enterprise.inject.spi.CDI;

public class GatewayAppender extends AppenderBase<ILoggingEvent> 
{
	/**
	 * These collaborators are filled in by init through a CDI lookup, not by field injection.
	 */
	protected DispatcherInterface eventDispatcher;
	protected GatewayAppenderCheckLevel checkLevel;
	protected Utilities utilities;		
	protected MicroserviceImpl service;	

	/**
	 * Sender id for the current event; it is empty until the first event that finds a service, and
	 * the "Service not found" output shows the previous value.
	 */
	private String uuid = "";
	/**
	 * Set once init has run, so the CDI lookups happen only on the first event.
	 */
	boolean ok = false;


	public void init()
	{
		if (!ok)
		{
			this.eventDispatcher = CDI.current().select(DispatcherInterface.class).get();
			this.checkLevel = CDI.current().select(GatewayAppenderCheckLevel.class).get();
			this.utilities = CDI.current().select(Utilities.class).get();
			ok = true;
		}
	}	

	@Override
	protected void append(ILoggingEvent event)
	{	
		// Must run before utilities is used below; on the first event it performs the lookups.
		init();
		
		service = utilities.selectService();

		// Without a microservice there is no sender id or dispatch route, so the event only goes
		// to standard output.
		if (service == null)
		{
			sysOut("Service not found");
			sysOut(event.getFormattedMessage());
			return;
		}

		uuid = service.getMicroserviceDefinition().getUuid();			

		// Events from this logger get their own sender id with an _EVT suffix; for example, uuid
		// "abc" becomes "abc_EVT".
		if (event.getLoggerName().equals("com.telbetix.gateway.a37.dispatcher.service.A37DispatcherEventService"))
			uuid += "_EVT";

		// Only ERROR, WARN, INFO and DEBUG are forwarded; events at any other level, such as
		// TRACE, send nothing.
		switch (event.getLevel().toInt())
		{
		case Level.ERROR_INT:
			// The message text and the attached throwable are sent separately, so an error whose
			// raw message is empty still forwards its stack trace.
			if(!event.getMessage().isEmpty())
			{
				logError(event.getFormattedMessage());
			}
			if(event.getThrowableProxy() != null)
			{
				ThrowableProxy tp = (ThrowableProxy) event.getThrowableProxy();
				logError(tp.getThrowable());
			}
			break;
		case Level.WARN_INT:
			// The trimmed marker name is passed on so the helper can send a second copy under a
			// marker-specific sender id.
			if (event.getMarker() == null)
				logWarn(event.getFormattedMessage(), "");
			else
				logWarn(event.getFormattedMessage(), event.getMarker().getName().trim());
			break;
		case Level.INFO_INT:
			if (event.getMarker() == null)
				logInfo(event.getFormattedMessage(), "");
			else
				logInfo(event.getFormattedMessage(), event.getMarker().getName().trim());
			break;
		case Level.DEBUG_INT:
			if (event.getMarker() == null)
				logDebug(event.getFormattedMessage(), "");
			else
				logDebug(event.getFormattedMessage(), event.getMarker().getName().trim());
			break;				
		}		

	}

	/**
	 * @param message String
	 * @param marker String
	 */
	private void logInfo(String message, String marker)
	{
		// Sends the line once under the plain uuid, with the value "INF" followed by the message,
		// e.g. "INFstarted".
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("INF" + message.toString());
		logMessage.setPayload(payloadObj);
		sendMessage(logMessage, uuid);

		// With a marker, the same text is sent again with sender uuid + marker; for example, "abc"
		// and marker "AUDIT" give "abcAUDIT".
		if (!marker.isEmpty())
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
	 * @param message String
	 * @param marker String
	 */
	private void logDebug(String message, String marker)
	{
		// DEBUG lines are dropped entirely while the level check returns "0".
		if (checkLevel.getLevel().equals("0"))
			return;

		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("DBG" + message.toString());
		logMessage.setPayload(payloadObj);
		sendMessage(logMessage, uuid);

		if (!marker.isEmpty())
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
	 * @param message String
	 * @param marker String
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

		if (!marker.isEmpty())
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
	 * @param message String
	 */
	private void logError(String message)
	{
		// Errors get no marker copy and are sent only under the plain uuid.
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("ERR" + message.toString());
		logMessage.setPayload(payloadObj);
		sendMessage(logMessage, uuid);
	}

	/** Generic exception
	 * @param exception Exception
	 */
	private void logError(Throwable exception)
	{ 
		try
		{	
			// Holding the appender's lock keeps the lines of one stack trace together against
			// other throwables logged through this method at the same time.
			synchronized (this)
			{			
				logError(exception.toString());

				logError("Cause: " + exception.getCause());
				logError("Message: " + exception.getMessage());

				StackTraceElement[] stack = exception.getStackTrace();

				// Each frame becomes its own ERR message in the form "class (method: line)".
				for (int i = 0; i <= stack.length-1; i++)
				{
					logError(stack[i].getClassName() + " (" + stack[i].getMethodName() + ": " + stack[i].getLineNumber() + ")");		
				}							
			}
		}		
		catch (Exception e)
		{
			// ignored
		}
	}

	/** Send GTW message
	 * @param logMessage GtwMessage
	 * @param uuid String
	 * @return true if the message was delivered
	 */	
	private boolean sendMessage(GtwMessage logMessage, String uuid)
	{
		boolean log = false;

		// Defaults are filled only when absent: the current time in milliseconds and a TTL of
		// 1000.
		if (logMessage.getTimestamp() == null)
		{
			logMessage.setTimestamp(new Long(System.currentTimeMillis()));
		}

		if (logMessage.getTTL() == null)
		{
			logMessage.setTTL(new Long(1000L));
		}

		try
		{
			log = eventDispatcher.sendMessage(logMessage);
			// A false return and an exception are both treated as undelivered, and the method then
			// returns false.
			if (!log)
			{
				manageUndeliveredMessage(logMessage, uuid);	
			}			
		}
		catch (Exception e)
		{
			manageUndeliveredMessage(logMessage, uuid);	
			log = false;
		}
		return log;
	}
	
	/** SysOut log record
	 * @param msg String
	 */
	private void sysOut(String msg)
	{
		System.out.println(uuid + " " + msg);	
	}	

	/** Undelivered messages management for logger
	 * @param undeliveredMessage GtwMessage
	 *
	 */
	private void manageUndeliveredMessage (GtwMessage undeliveredMessage, String uuid)
	{
		// LOG payloads are printed with substring(3) removing the three-letter level prefix. Other
		// types are reported through logInfo, whose LOG message comes back here if it also fails
		// and is then printed, which ends the chain.
		if (undeliveredMessage.getPayload().getType().equals(PayloadType.LOG))
		{
			sysOut("Undelivered message from " + undeliveredMessage.getFrom() + " with routingKey " +
					undeliveredMessage.getRoutingKey() + " *** Original message: " + 
					undeliveredMessage.getPayload().getValue().substring(3));
		}
		else
		{
			logInfo("Undelivered message from " + undeliveredMessage.getFrom() + " with routingKey " +
					undeliveredMessage.getRoutingKey(), "");		
		}
	}
}
