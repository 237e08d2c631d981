package com.telbetix.gateway.extservice.a37;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.telbetix.gateway.extservice.a37.http.PluginHttpDispatcher;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.se.SeContainer;
import javax.enterprise.inject.se.SeContainerInitializer;
import javax.inject.Inject;

/*
 * Appender
 */
@ApplicationScoped
public class ExtGatewayAppender extends AppenderBase<ILoggingEvent> {

	@Inject
	protected PluginHttpDispatcher httpDispatcher;
	private String uuid = "";

	/**
	 * Convert the logger event into a gateway message and send this to the gateway
	 * logger
	 */
	@Override
	protected void append(ILoggingEvent event) {

		// An empty uuid means the sender id is not resolved yet. The first event boots a CDI
		// container, loads the microservice definition and caches "A37-" plus its uuid; every
		// later event reuses it.
		if (uuid.isEmpty()) {
			SeContainerInitializer initializer = SeContainerInitializer.newInstance();
			SeContainer container = initializer.initialize();
			ExtA37PluginWrapper pluginWrapper = container.select(ExtA37PluginWrapper.class).get();
			GtwMicroserviceDef iotMicroserviceDef = pluginWrapper.loadMicroserviceDefinition();
			uuid = "A37-" + iotMicroserviceDef.getUuid();
		}
		
		// Only DEBUG, INFO, WARN and ERROR events are forwarded. TRACE and any other level are
		// dropped silently.
		switch (event.getLevel().toInt()) {
		case Level.DEBUG_INT:
			// The marker name is trimmed. A non-empty marker makes the same text go out a second
			// time under the sender uuid + marker.
			if (event.getMarker() == null)
				logDebug(event.getFormattedMessage(), "");
			else
				logDebug(event.getFormattedMessage(), event.getMarker().getName().trim());
			break;
		case Level.ERROR_INT:
			// An empty ERROR message is skipped. An attached throwable is still sent afterwards as
			// its own series of messages.
			if (!event.getFormattedMessage().isEmpty()) {
				logError(event.getFormattedMessage());
			}
			if (event.getThrowableProxy() != null) {
				// The cast to ThrowableProxy exposes the original Throwable, whose stack is walked
				// frame by frame below.
				ThrowableProxy throwable = (ThrowableProxy) event.getThrowableProxy();
				logError(throwable.getThrowable());
			}
			break;
		case Level.INFO_INT:
			if (event.getMarker() == null)
				logInfo(event.getFormattedMessage(), "");
			else
				logInfo(event.getFormattedMessage(), event.getMarker().getName().trim());
			break;
		case Level.WARN_INT:
			if (event.getMarker() == null)
				logWarn(event.getFormattedMessage(), "");
			else
				logWarn(event.getFormattedMessage(), event.getMarker().getName().trim());
			break;
		}

	}

	/**
	 * Send a logger event message with level INFO to the gateway
	 * 
	 * @param message the message to be sent via the bus
	 * @param marker  the event marker name, empty if none
	 */
	private void logInfo(String message, String marker) {
		// Gateway Info message
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		// Every message from this appender uses routing key "LOGGER.in" and a LOG payload whose
		// text starts with a three-letter level prefix.
		logMessage.setRoutingKey("LOGGER.in");

		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		// Add the INF prefix
		payloadObj.setValue("INF" + message.toString());
		logMessage.setPayload(payloadObj);
		sendMessage(logMessage, uuid);
		// if marker is not empty
		if (!marker.isEmpty()) {
			// This is the copy for the marker's sender id. For example, uuid "A37-abc" and marker
			// "ORDERS" give from "A37-abcORDERS".
			logMessage = new GtwMessage();
			logMessage.setFrom(uuid + marker);
			logMessage.setRoutingKey("LOGGER.in");
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			// Add the INF prefix
			payloadObj.setValue("INF" + message.toString());
			logMessage.setPayload(payloadObj);
			sendMessage(logMessage, uuid + marker);
		}
	}

	/**
	 * Send a logger event message with level DEBUG to the gateway
	 * 
	 * @param message the message to be sent via the bus
	 * @param marker  the event marker name, empty if none
	 */
	private void logDebug(String message, String marker) {
		// Gateway Debug message
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey("LOGGER.in");

		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		// Add the DBG prefix
		payloadObj.setValue("DBG" + message.toString());
		logMessage.setPayload(payloadObj);
		sendMessage(logMessage, uuid);
		// if marker is not empty
		if (!marker.isEmpty()) {
			logMessage = new GtwMessage();
			logMessage.setFrom(uuid + marker);
			logMessage.setRoutingKey("LOGGER.in");
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			// Add the DBG prefix
			payloadObj.setValue("DBG" + message.toString());
			logMessage.setPayload(payloadObj);
			sendMessage(logMessage, uuid + marker);
		}
	}

	/**
	 * Send a logger event message with level WARN to the gateway
	 * 
	 * @param message the message to be sent via the bus
	 * @param marker  the event marker name, empty if none
	 */
	private void logWarn(String message, String marker) {
		// Gateway warning message
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey("LOGGER.in");

		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		// Add the WAR prefix
		payloadObj.setValue("WAR" + message.toString());
		logMessage.setPayload(payloadObj);
		sendMessage(logMessage, uuid);
		// if marker is not empty
		if (!marker.isEmpty()) {
			logMessage = new GtwMessage();
			logMessage.setFrom(uuid + marker);
			logMessage.setRoutingKey("LOGGER.in");
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			// Add the WAR prefix
			payloadObj.setValue("WAR" + message.toString());
			logMessage.setPayload(payloadObj);
			sendMessage(logMessage, uuid + marker);
		}
	}

	/**
	 * Send a logger event message with level ERROR to the gateway
	 * 
	 * @param message the message to be sent via the bus
	 */
	private void logError(String message) {
		// Gateway error message
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey("LOGGER.in");

		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		// Add the ERR prefix
		payloadObj.setValue("ERR" + message.toString());
		logMessage.setPayload(payloadObj);
		sendMessage(logMessage, uuid);
	}

	/**
	 * Send a logger event exception to the gateway
	 * 
	 * @param exception the exception
	 */
	private void logError(Throwable exception) {

		// Holding the appender's lock keeps one exception's lines from interleaving with another
		// exception's lines sent through this instance.
		synchronized (this) {
			logError(exception.toString());
			// Each line becomes a separate ERR message: toString, cause, message, then one "class
			// (method: line)" per stack frame.
			logError("Cause: " + exception.getCause());
			logError("Message: " + exception.getMessage());
			StackTraceElement[] stack = exception.getStackTrace();
			for (int i = 0; i <= (stack.length - 1); i++) {
				logError(stack[i].getClassName() + " (" + stack[i].getMethodName() + ": " + stack[i].getLineNumber()
						+ ")");
			}
		}
	}

	/**
	 * Send message to logger gateway service
	 * 
	 * @param logMessage
	 * @param microserviceUUID
	 * @return true if the message was delivered
	 */
	private boolean sendMessage(GtwMessage logMessage, String microserviceUUID) {
		// Timestamp and TTL are filled only when unset, so values already on the message are kept.
		if (logMessage.getTimestamp() == null)
			logMessage.setTimestamp(new Long(System.currentTimeMillis()));
		if (logMessage.getTTL() == null)
			logMessage.setTTL(new Long(1000));
		try {
			// An IOException is handed to the undelivered-message path and yields false. Other
			// exceptions propagate to the caller.
			return httpDispatcher.sendMessage(logMessage);
		} catch (IOException e) {
			manageUndeliveredMessage(logMessage, microserviceUUID);
		}
		return false;
	}

	/**
	 * Send message to system out
	 * 
	 * @param message
	 */
	private void sysOut(String message) {
		System.out.println(uuid + " " + message);
	}

	/**
	 * In case of undelivered message some actions could be done
	 * 
	 * @param undeliveredMessage
	 */
	private void manageUndeliveredMessage(GtwMessage undeliveredMessage, String microserviceUUID) {
		// Every message built here carries a LOG payload, so an undelivered one is printed rather
		// than resent. substring(3) drops the level prefix, e.g. "INFhello" prints "hello".
		if (undeliveredMessage.getPayload().getType().equals(PayloadType.LOG))
			sysOut("Undelivered message from " + undeliveredMessage.getFrom()
					+ " with routingKey " + undeliveredMessage.getRoutingKey()
					+ " *** Original message: " + undeliveredMessage.getPayload().getValue().substring(3));
		else
			logInfo("Undelivered message from " + undeliveredMessage.getFrom()
					+ " with routingKey " + undeliveredMessage.getRoutingKey(), "");
	}
}
