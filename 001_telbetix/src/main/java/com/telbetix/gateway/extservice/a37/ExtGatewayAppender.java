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

/**
 * Logback appender that forwards each event as a LOG message to routing key "LOGGER.in". The
 * payload starts with a three-letter level tag such as "INF", "DBG", "WAR" or "ERR".
 */
@ApplicationScoped
public class ExtGatewayAppender  extends AppenderBase<ILoggingEvent> {
	
	protected PluginHttpDispatcher httpDispatcher;	
	private String uuid = "";
	private GtwMicroserviceDef gtwMicroserviceDef;

	@Override
	protected void append(ILoggingEvent eventObject) {

		// Built on the first event. A definition uuid "abc" gives the sender "A37-abc". This must
		// run before any send, because getDispatcher reads gtwMicroserviceDef.
		if (uuid.isEmpty()) {
			ExtA37PluginWrapper pluginWrapper= new ExtA37PluginWrapper();
			gtwMicroserviceDef = pluginWrapper.loadMicroserviceDefinition();
			uuid = "A37-" + this.gtwMicroserviceDef.getUuid();
		}	
		// TRACE and any other level match no case and are dropped.
		switch (eventObject.getLevel().toInt()) {
		/* List logging levels*/
		case Level.DEBUG_INT: 
			// DEBUG
			if (eventObject.getMarker() == null) 
				this.logDebug(eventObject.getFormattedMessage(), "");
			else
				this.logDebug(eventObject.getFormattedMessage(), eventObject.getMarker().getName().trim());
			break;
		case Level.INFO_INT: 
			// INFO
			if (eventObject.getMarker() == null) 
				this.logInfo(eventObject.getFormattedMessage(), "");
			else
				this.logInfo(eventObject.getFormattedMessage(), eventObject.getMarker().getName().trim());
			break;
		case Level.WARN_INT: 
			// WARN
			if (eventObject.getMarker() == null) 
				this.logWarn(eventObject.getFormattedMessage(), "");
			else
				this.logWarn(eventObject.getFormattedMessage(), eventObject.getMarker().getName().trim());
			break;
		case Level.ERROR_INT:
			//ERROR
			if (!eventObject.getMessage().isEmpty()) this.logError(eventObject.getFormattedMessage());
			if (eventObject.getThrowableProxy() != null){
				// The cast assumes the proxy is Logback's ThrowableProxy implementation.
				ThrowableProxy throwable = (ThrowableProxy)eventObject.getThrowableProxy();
				this.logError(throwable.getThrowable()); 
			}
			break;
		}
	}

	/**
	* This method send the info log message to the logger microservice, and again with the marker appended to the sender if a marker is given.
	* 
	* @param message String Message text.
	* @param marker String Name of the marker.
	*/
	private void logInfo(String message, String marker){

		boolean ok = true;
		
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(this.uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("INF" + message.toString());
		logMessage.setPayload(payloadObj);

		ok = this.sendMessage(logMessage, this.uuid);
		// A false result covers both a dispatcher refusal and an IOException, so on failure the
		// message goes to stdout instead.
		if (!ok) System.out.println("["+ this.uuid +"] : " + logMessage);
		if (!marker.isEmpty()){
			logMessage = new GtwMessage();
			logMessage.setFrom(this.uuid+marker);
			logMessage.setRoutingKey("LOGGER.in");
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			payloadObj.setValue("INF" + message.toString());
			logMessage.setPayload(payloadObj);
			ok = this.sendMessage(logMessage, this.uuid+marker);
			if (!ok) System.out.println("["+ this.uuid + marker +"] : " + logMessage);
		}
	}

	/**
	* This method send the debug log message to the logger microservice, and again with the marker appended to the sender if a marker is given.
	* 
	* @param message String Message text.
	* @param marker String Name of the marker.
	*/
	private void logDebug(String message, String marker){

		boolean ok = true;
		
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(this.uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("DBG" + message.toString());
		logMessage.setPayload(payloadObj);

		ok = this.sendMessage(logMessage, this.uuid);
		if (!ok) System.out.println("["+ this.uuid +"] : " + logMessage);
		if (!marker.isEmpty()){
			logMessage = new GtwMessage();
			logMessage.setFrom(this.uuid+marker);
			logMessage.setRoutingKey("LOGGER.in");
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			payloadObj.setValue("DBG" + message.toString());
			logMessage.setPayload(payloadObj);
			ok = this.sendMessage(logMessage, this.uuid+marker);			
			if (!ok) System.out.println("["+ this.uuid + marker +"] : " + logMessage);
		}
	}

	/**
	* This method send the warning log message to the logger microservice, and again with the marker appended to the sender if a marker is given.
	* 
	* @param message String Message text.
	* @param marker String Name of the marker.
	*/
	private void logWarn(String message, String marker){

		boolean ok = true;
		
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(this.uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("WAR" + message.toString());
		logMessage.setPayload(payloadObj);

		ok = this.sendMessage(logMessage, this.uuid);
		if (!ok) System.out.println("["+ this.uuid +"] : " + logMessage);
		if (!marker.isEmpty()){
			logMessage = new GtwMessage();
			logMessage.setFrom(this.uuid+marker);
			logMessage.setRoutingKey("LOGGER.in");
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			payloadObj.setValue("WAR" + message.toString());
			logMessage.setPayload(payloadObj);
			ok = this.sendMessage(logMessage, this.uuid+marker);		
			if (!ok) System.out.println("["+ this.uuid + marker +"] : " + logMessage);
		}
	}

	/**
	* This method send the error log message to the logger microservice.
	* 
	* @param message String Message text.
	*/
	private void logError(String message){

		boolean ok = true;
		GtwMessage logMessage = new GtwMessage();

		logMessage.setFrom(this.uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("ERR" + message.toString());
		logMessage.setPayload(payloadObj);

		ok = this.sendMessage(logMessage, this.uuid);
		if (!ok) System.out.println("["+ this.uuid +"] : " + logMessage);
	}

	/**
	* This method parse the exception and send its description, cause, message and stack trace as error log messages.
	* 
	* @param exception Throwable Exception to log.
	*/
	private void logError(Throwable exception){
		
		// Keeps the lines of one exception together with respect to other exceptions logged on
		// this instance.
		synchronized (this){
			this.logError(exception.toString());
			// The cause may be null, which is sent as "Cause: null".
			this.logError("Cause: " + exception.getCause());
			this.logError("Message: " + exception.getMessage());
			StackTraceElement[] stack = exception.getStackTrace();
			// One HTTP message is sent per stack frame, so a deep trace produces that many sends.
			for (int i = 0; i <= stack.length-1; i++){
				this.logError(stack[i].getClassName() + " (" + stack[i].getMethodName() + ": " + stack[i].getLineNumber() + ")");
		    } 
		}
	}

	/**
	* This method send the message at the GtwMicroservice. If an IOException occurs the message is handled as undelivered.
	* 
	* @param logMessage GtwMessage Message to send.
	* @param microserviceUUID String Uuid of the sender.
	* @return boolean true if the message is sent.
	*/
	private boolean sendMessage(GtwMessage logMessage, String microserviceUUID){

		// Only unset fields are filled: the timestamp becomes now in milliseconds and the TTL
		// becomes 1000.
		if (logMessage.getTimestamp() == null) logMessage.setTimestamp(new Long(System.currentTimeMillis()));
		if (logMessage.getTTL() == null) logMessage.setTTL(new Long(1000));
		
		try {
			return this.getDispatcher().sendMessage(logMessage);
		} catch (IOException e) {
			this.manageUndeliveredMessage(logMessage, microserviceUUID);
			return false;
		}
	}

	/**
	* This method encapsulate the stdout print.
	* 
	* @param message String Message to print to stdout process stream.
	*/
	private void sysOut(String message){
		System.out.println(this.uuid + " " + message);
	}

	/**
	* This method manage the undelivered message, if is a log message then force a sysOut, otherwise log it as info.
	* 
	* @param undeliveredMessage GtwMessage Message to manage.
	* @param microserviceUUID String Uuid of the sender.
	*/
	private void manageUndeliveredMessage(GtwMessage undeliveredMessage, String microserviceUUID ){

		// substring(3) strips the three-letter level tag added by the log methods. Every LOG
		// payload built here is at least three characters long.
		if (undeliveredMessage.getPayload().getType().equals(PayloadType.LOG)){
			sysOut("Undelivered message from " + undeliveredMessage.getFrom() + 
					" with routingKey " + undeliveredMessage.getRoutingKey() +
					" *** Original message: " + undeliveredMessage.getPayload().getValue().substring(3)															
					);
		} else {
			this.logInfo("Undelivered message from " + undeliveredMessage.getFrom() + 
					" with routingKey " + undeliveredMessage.getRoutingKey(), "");
		}
	}	
	/*
	* This method retrieve the related PluginDispatcher.
	* 	
	* @return PluginDispatcher GetDispatcher related to correct Microservice and server.
	*/
	private PluginHttpDispatcher getDispatcher(){
		// The dispatcher is created once, and its target URL comes from the definition's
		// "gtwMicroservice.hub.URL" value.
		if (this.httpDispatcher == null){
			this.httpDispatcher = new PluginHttpDispatcher();
			this.httpDispatcher.setGatewayUrl(gtwMicroserviceDef.getOtherValues().get("gtwMicroservice.hub.URL"));
		}
		return this.httpDispatcher;
	}	
}
