/*
 * Runs a connector plugin, found by class scanning, as a gateway microservice that talks to a hub
 * over HTTP. init prefixes the definition's uuid and binding keys with "A37-" and points the
 * config reader and dispatcher at URLs from the definition's other values. It then starts
 * registration, the log appender and the event queue service, and last startWrapper.
 * startWrapper's background thread polls every 5 seconds for the configuration, initializes the
 * plugin with it and registers this object as its listener, so plugin events become hub messages
 * that are queued when the send fails. Incoming messages enter through invoke, which hands
 * responses to request() callers waiting in the static lockQueues map (created in postCostruct)
 * and answers ping, K10 and FUN requests.
 */
package com.telbetix.gateway.extservice.a37;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventListener;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTMessageInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.a37.A37Utilities;
import com.telbetix.gateway.commons.microservice.impl.RegistrationThreadImpl;
import com.telbetix.gateway.extservice.a37.http.ConfigReader;
import com.telbetix.gateway.extservice.a37.http.PluginHttpDispatcher;
import com.telbetix.gateway.extservice.a37.queue.A37EventQueueService;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.config.Sez;
import com.telbetix.gateway.models.config.Sub;
import com.telbetix.gateway.models.config.SubConf;
import com.telbetix.gateway.models.config.SubMessage;
import com.telbetix.gateway.models.constructors.K10Request;
import com.telbetix.gateway.models.iotpsi.IotspiSezConfImpl;
import com.telbetix.gateway.models.iotpsi.IotspiSezImpl;
import com.telbetix.gateway.models.iotpsi.IotspiSubConfImpl;
import com.telbetix.gateway.models.iotpsi.IotspiSubImpl;
import com.telbetix.gateway.models.iotpsi.IotspiSubMessageImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.GtwMicroserviceInterface;
import com.telbetix.gateway.models.microservice.InvokeException;
import com.telbetix.gateway.models.registration.RegistrationThread;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.enterprise.event.Observes;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class ExtA37PluginWrapper implements SPIIoTEventListener, Serializable, GtwMicroserviceInterface{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Directory under the user's home that holds per-plugin properties files;
	 * loadMicroserviceDefinition appends CONFIG_NAME plus ".properties" to it.
	 */
	public final static String CONFIG_BASEPLUGINSPROPS = System.getProperty("user.home") + "/etc/gtw-plugin-configuration/";
	
	/**
	 * Cache for readConfiguration's result; while it is null, every getConfiguration call tries to
	 * read it again.
	 */
	private SezInterface configuration = null;
	
	protected GtwMicroserviceDef gtwMicroservice;
	
	/**
	 * Static, so the 1000-message event-rate window in sendIoTMessage is shared by all instances
	 * of this class.
	 */
	private static long counter = 0;
	private static long start = 0;
	
	protected SPIIoTConnectorInterface plugin;
	
	protected ConfigReader configReader;
	
	protected PluginHttpDispatcher outputDispatcher;
	
	protected ExtGatewayAppenderCheckLevel appender;
	
	private RegistrationThread registrationThread;
	
	private A37EventQueueService queueService;
	
	protected GtwMicroserviceConfig config;
	
	/**
	 * Set by the configuration thread once the plugin is initialized and cleared by stopWrapper;
	 * initialized() pings the plugin only while this is true.
	 */
	private volatile boolean alive = false;
	
	/**
	 * Keeps the configuration thread polling; cleared once a configuration is applied or by
	 * stopWrapper, so the thread exits after at most one more 5-second wait.
	 */
	private volatile boolean configAlive = true;
	
	private boolean destroyed = false;
	
	private GtwMicroserviceDef gtwMicroserviceDef;
	
	/**
	 * Shared by all instances and keyed by correlation id; each value is a one-slot queue that
	 * request() blocks on and invoke fills with the matching RES or REF.
	 */
	private static Map<String, BlockingQueue<GtwMessage>> lockQueues = null;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ExtA37PluginWrapper.class);
	
	@PostConstruct
	public void postCostruct(){
		// Created only by the first instance; later instances reuse the same map, so invoke can
		// wake a request() made by another instance.
		if(lockQueues == null){
			lockQueues = new ConcurrentHashMap<String, BlockingQueue<GtwMessage>>();
		}
	}
	
	
	@Override
	public boolean init(GtwMicroserviceDef gtwMicroserviceDef) {
		
		// The order matters: registration, appender and queue service must exist before
		// startWrapper lets plugin events reach sendIoTMessage.
		appender = new ExtGatewayAppenderCheckLevel();
		
		registrationThread = new RegistrationThreadImpl(getOutputDispatcher(), LOGGER);
		
		// getConfig later strips this prefix to look up the configuration, so "s1" becomes
		// "A37-s1" here and is queried as "s1".
		gtwMicroserviceDef.setUuid("A37-" + gtwMicroserviceDef.getUuid());
		
		LinkedList<String> newBindingKeys = new LinkedList<String>();
		for(String bk : gtwMicroserviceDef.getBindingKeys()){
			newBindingKeys.add("A37-" + bk);
		}
		gtwMicroserviceDef.setBindingKeys(newBindingKeys);
		
		this.gtwMicroserviceDef = gtwMicroserviceDef;
		
		// These keys come through the default branch of loadMicroserviceDefinition, which stores
		// unknown property keys in the other values.
		getConfigReader().setConfigServiceURL(gtwMicroserviceDef.getOtherValues().get("gtwMicroservice.config.URL"));
		getOutputDispatcher().setGatewayUrl(gtwMicroserviceDef.getOtherValues().get("gtwMicroservice.hub.URL"));
		
		logInfo("Register microservice " + getMicroserviceDefinition().getUuid());
		
		// The registration thread is given this instance before it starts, so it can read the
		// definition it registers.
		registrationThread.setMicroservice(this);
		registrationThread.startRegistrationThread();
		
		appender.init(getOutputDispatcher(), gtwMicroserviceDef.getUuid());
		
		queueService = new A37EventQueueService();
		// The queue service is handed this wrapper; failed sends and undelivered messages are
		// saved to it.
		queueService.init(this);
		
		startWrapper();
		
		return true;
	}
	
	@Override
	public GtwMicroserviceDef getMicroserviceDefinition() {
		return gtwMicroserviceDef;
	}
	
	/**
	 * Builds the definition in two steps: a classpath resource names the config, then the file of
	 * that name supplies the values. Returns null when either load throws IOException, because the
	 * definition is created only after both loads succeed.
	 */
	public GtwMicroserviceDef loadMicroserviceDefinition(){
		
		GtwMicroserviceDef gtwMicroserviceDef = null;
		
		InputStream propsIs = null;
		InputStream input = null;
		
		Properties props = new Properties();
		
		try{
			// 1 - Load base plugin properties
			propsIs = getClass().getResourceAsStream("/microprofile-config.properties");
			props.load(propsIs);
			
			// For example CONFIG_NAME "p1" selects CONFIG_BASEPLUGINSPROPS + "p1.properties".
			String configName = props.getProperty("CONFIG_NAME");
			
			// 2- Load plugin properties
			String propertiesFile = CONFIG_BASEPLUGINSPROPS + configName + ".properties";
			input = new FileInputStream(propertiesFile);
            // A new Properties object, so only the file's keys are mapped below and the resource's
            // keys are dropped.
            props = new Properties();
            props.load(new InputStreamReader(input, Charset.forName("UTF-8")));
            
            gtwMicroserviceDef = new GtwMicroserviceDef();
            
            // Iteration order of Properties is not fixed; every key not matched below, such as
            // hub.URL, config.URL, multiserver, defaultEventPolicy and defaultEventTTL, lands in
            // the other values.
            for(@SuppressWarnings("rawtypes") Map.Entry e : props.entrySet()){
            	
            	switch(e.getKey().toString()){
            		
            		case "gtwMicroservice.UUID" : 
            			gtwMicroserviceDef.setUuid(e.getValue().toString());
            			break;
            			
            		case "gtwMicroservice.URL" : 
            			gtwMicroserviceDef.setUrl(e.getValue().toString());
            			break;
            			
            		case "gtwMicroservice.routingKey" : 
	        			gtwMicroserviceDef.setRoutingKey(e.getValue().toString());
	        			break;
	        			
            		case "gtwMicroservice.bindingKey1" :
						String bindingKey = e.getValue().toString();
						if(bindingKey != null ){
							gtwMicroserviceDef.getBindingKeys().add(bindingKey);
						}
						break;
						
            		case "gtwMicroservice.bindingKey2" :
						bindingKey = e.getValue().toString();
						if(bindingKey != null ){
							gtwMicroserviceDef.getBindingKeys().add(bindingKey);
						}
						break;
	        		// Only the exact value "1" sets the flag; any other value leaves the
	        		// definition's default.
	        		case "gtwMicroservice.A37" :
	        			if(e.getValue().toString().equals("1")){
		        			gtwMicroserviceDef.setA37Plugin(true);
		        		}
	        			break;
        			default :
        				gtwMicroserviceDef.getOtherValues().put(e.getKey().toString(), e.getValue().toString());
            	}
            	
            }
            
            // Runs after the loop because isDelocalized needs the URL and the hub URL from the
            // other values.
            gtwMicroserviceDef.setDelocalized(isDelocalized(gtwMicroserviceDef));
            gtwMicroserviceDef.setExternal(true);
            
		}catch(IOException io){
			logError(io);
		}finally{
			closeStream(propsIs);
			closeStream(input);
		}
		
		return gtwMicroserviceDef;
	}
	
	private void closeStream(InputStream is){
		if(is != null){
			try{
				is.close();
			}catch(IOException io){
				logError(io);
			}
		}
	}
	
	/**
	 * Returns false when either URL is missing or empty, contains "localhost" in any case, or
	 * cannot be parsed. Otherwise it compares host and port; a URL without an explicit port yields
	 * -1 from getPort.
	 */
	private boolean isDelocalized(GtwMicroserviceDef gtwMicroserviceDef){
		String hubUrl = gtwMicroserviceDef.getOtherValues().get("gtwMicroservice.hub.URL");
		String pluginUrl = gtwMicroserviceDef.getUrl();
		String multiServer = gtwMicroserviceDef.getOtherValues().get("gtwMicroservice.multiserver");
		
		LOGGER.debug("Check delocalized (ext) - hubUrl: " + hubUrl);
		LOGGER.debug("Check delocalized (ext) - pluginUrl: " + pluginUrl);
		
		if(hubUrl == null || hubUrl.isEmpty() ||
			pluginUrl == null || pluginUrl.isEmpty()){
			return false;
		}
		
		if(hubUrl.toLowerCase().contains("localhost") || 
				pluginUrl.toLowerCase().contains("localhost")){
			return false;
		}
		
		try{
			// Compare host and port of hub and plugin
			URL url1 = new URL(hubUrl);
			URL url2 = new URL(pluginUrl);
			
			String ip1 = url1.getHost() + ":" + url1.getPort();
			String ip2 = url2.getHost() + ":" + url2.getPort();
			
			LOGGER.debug("Check delocalized - ip1: " + ip1);
			LOGGER.debug("Check delocalized - ip2: " + ip2);
			
			if(multiServer != null && multiServer.equals("1")){
				boolean delocalized = false;
				if((!url1.getHost().equals(url2.getHost())) && (url1.getPort() != url2.getPort())){
					delocalized = true;
				}
				return delocalized;
			}else{
				return !ip1.equals(ip2);
			}
		}catch(Exception e){
			logError(e);
			return false;
		}
	}
	
	/**
	 * A message is treated as a response only if it has a non-empty correlation id and type RES or
	 * REF. Anything else is a request, ping or bare REF, and it may get a reply through
	 * sendResponse.
	 */
	public void invoke(GtwMessage input) throws InvokeException{
		
		// Check if is a response to a request thanks msg correlationId
		String correlationId = input.getCorrelationId();
		if(correlationId != null && 
				correlationId.length() > 0 && 
					(input.getMessageType() == MessageType.RES || input.getMessageType() == MessageType.REF)){
			
			// It's a response to a previous request
			// Check if a queue for this cId exist
		
			if(lockQueues.containsKey(correlationId)){
				// Offer the message to the specific lockQueue
				if(lockQueues.get(correlationId).offer(input)){
					logDebug("Response offered to wait queue " + correlationId + " from " + input.getFrom());
				}else{
					logDebug("Cannot offer response to wait queue " + correlationId + " from " + input.getFrom());
				}
			}else{
				logDebug("No waiting queue for response message with correlationId " + correlationId + " from " + input.getFrom());
			}
			
			// Manage undelivered message: put it on the event queue
			if(input.getMessageType() == MessageType.REF){
				Gson gson = new Gson();			
				GtwMessage undeliveredMsg = gson.fromJson(input.getPayload().getValue(), GtwMessage.class);
				manageUndeliveredMessage(undeliveredMsg);
			}
			
		}else{
			
			GtwMessage response = null;
			
			// A REF without a usable correlation id is only requeued; response stays null, and
			// sendResponse then sends nothing for it.
			if(input.getMessageType() == MessageType.REF){
				Gson gson = new Gson();			
				GtwMessage undeliveredMsg = gson.fromJson(input.getPayload().getValue(), GtwMessage.class);
				manageUndeliveredMessage(undeliveredMsg);
			}else if(input.getPayload() != null && input.getPayload().getType() == PayloadType.PNG){
				// A ping is answered here, with "1" while the plugin is initialized and alive
				response = buildPingResponse(input);
			}else{				
				// It's not a response. Process the request
				response = manageInvokeRequest(input);
			}
			
			// sendResponse replies only when the input is a REQ with a correlation id or the
			// response is a REF.
			sendResponse(input, response);
		}
		
	}
	
	/**
	 * Sends only when the definition is ready. It fills a missing routing key, timestamp (now) and
	 * TTL (30000 ms). Returns false when not ready or when the hub did not take the message;
	 * sendIoTMessage queues the message on false.
	 */
	public boolean sendMessage(GtwMessage msg) {
		
		boolean result = false;
		
		if(getMicroserviceDefinition().isReady()){
			if(msg.getRoutingKey() == null){
				// Fields already set by the caller are kept; only missing ones are filled.
				msg.setRoutingKey(getMicroserviceDefinition().getRoutingKey());
			}
			if(msg.getTimestamp() == null){
				msg.setTimestamp(new Long(System.currentTimeMillis()));
			}
			if(msg.getTTL() == null){
				msg.setTTL(new Long(DEFAULT_MSG_TTL));
			}
			
			String logMsg = "Sending message from "  + msg.getFrom() + " with routing path " + msg.getRoutingKey();
			if(msg.getCorrelationId() != null){
				logMsg += " with cId " + msg.getCorrelationId();
			}
			logDebug(logMsg);
			
			try{
				// An IOException counts as a failed send, so sendIoTMessage falls back to the
				// queue service.
				result = getOutputDispatcher().sendMessage(msg);
			}catch(IOException io){
				result = false;
			}
			
		}else{
			System.out.println("External microservice not ready. Cannot send message");
		}
		
		return result;
	}
	
	/**
	 * Overwrites the input's type with REQ and its correlation id with a unique id based on the
	 * current milliseconds.
	 * Returns null when the send fails, and on timeout, interruption or a REF reply.
	 */
	public GtwMessage request(GtwMessage input, long timeout){
		logDebug("Request received by " + getMicroserviceDefinition().getUuid());
		GtwMessage response = null;
		
		// Unique ids come from nextCorrelationId; the caller's own id and type are overwritten.
		String correlationId = nextCorrelationId() + "";
		input.setMessageType(MessageType.REQ);
		input.setCorrelationId(correlationId);
		
		// Create the lockQueue
		BlockingQueue<GtwMessage> lockQueue = new ArrayBlockingQueue<>(1);
		lockQueues.put(correlationId, lockQueue);
		
		// On a failed send the entry is removed at once so the map does not keep queues nobody
		// waits on.
		if(!sendMessage(input)){
			lockQueues.remove(correlationId);
			return null;
		}
		
		try {
			// poll returns null after timeout milliseconds with no reply.
			response = lockQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			logError(e);
			lockQueues.remove(correlationId);
		}
		
		// Remove the lockQueue in any case
		lockQueues.remove(correlationId);
	
		if(response != null && response.getMessageType() == MessageType.REF){
			// Message hasn't been delivered. Response is null
			response = null;
		}
		
		return response;
	}

	/**
	 * Uses a 30000 ms wait.
	 */
	public GtwMessage request(GtwMessage input){
		return request(input, 30000L);
	}
	
	private static long lastCorrelationId = 0;
	
	/**
	 * Returns the current millis unless that does not exceed the last id, in which case it returns
	 * last + 1. Example: three calls within millisecond 1000 give 1000, 1001, 1002. It is
	 * synchronized because the static state is shared.
	 */
	private static synchronized long nextCorrelationId(){
		long now = System.currentTimeMillis();
		lastCorrelationId = now > lastCorrelationId ? now : lastCorrelationId + 1;
		return lastCorrelationId;
	}
	
	@Override
	public boolean pingService(String destination){
		// Sends an empty PNG payload to the destination's ".in" routing key and waits up to 30 s;
		// true only if the reply's value equals PING_OK ignoring case.
		GtwMessage pngMessage = new GtwMessage();
		pngMessage.setFrom(getMicroserviceDefinition().getUuid());
		pngMessage.setRoutingKey(destination + ".in");
		pngMessage.setPayload(new PayloadObject(PayloadType.PNG, ""));
		
		GtwMessage pngResponse = request(pngMessage);
		return pngResponse != null && PING_OK.equalsIgnoreCase(pngResponse.getPayload().getValue());
	}
	
	protected GtwMessage buildPingResponse(GtwMessage input){
		GtwMessage response = new GtwMessage();
		response.setFrom(getMicroserviceDefinition().getUuid());
		// PING_OK only after the configuration thread has initialized the plugin and the plugin's
		// own ping succeeds.
		response.setPayload(new PayloadObject(PayloadType.PNG, initialized() ? PING_OK : PING_KO));
		response.setMessageType(MessageType.RES);
		response.setCorrelationId(input.getCorrelationId());
		return response;
	}
	
	public void sendResponse(GtwMessage input, GtwMessage response){
		
		// Replies go to the sender's ".in" key; a REF response keeps its type, and any other
		// response is marked RES and given the input's correlation id when it has one.
		if((response != null && response.getMessageType() == MessageType.REF) || 
				(input.getCorrelationId() != null && input.getMessageType() == MessageType.REQ)){
			
				response.setFrom(getMicroserviceDefinition().getUuid());
				
				response.setRoutingKey(input.getFrom() + ".in");
				
				if(response.getMessageType() != MessageType.REF){
					response.setMessageType(MessageType.RES);
				}
				if(input.getCorrelationId() != null){
					response.setCorrelationId(input.getCorrelationId());
				}
				
				sendMessage(response);
			
		}
	}
	
	/**
	 * All logging helpers go through getLogger, so they share this class's static logger.
	 */
	public void logDebug(String message){
		getLogger().debug(message);
	}
	
	public void logWarning(String message){
		getLogger().warn(message);
	}
	
	public void logInfo(String message){
		getLogger().info(message);
	}
	
	public void logError(String message){
		getLogger().error(message);
	}
	
	public void logError(Throwable exception){
		getLogger().error("", exception);
	}
	
	@Override
	public String fieldEventPerformed(@Observes SPIIoTEvent aEvent) {
		return fieldEventPerformed((SPIIoTEventInterface)aEvent);
	}

	@Override
	public String fieldEventPerformed(SPIIoTEventInterface aEvent) {
		return sendIoTMessage(aEvent);
	}
	
	@Override
	public String fieldNoticePerformed(SPIIoTNotice aNotice) {
		return sendIoTMessage(aNotice);
	}
	
	/**
	 * Converts a plugin event or notice into a hub message. The source sub id becomes the sender,
	 * the message is serialized as JSON into an EVT or NOT payload, and the routing key is uuid +
	 * ".a37". It always returns an empty string, even when the send fails and the message is
	 * queued.
	 */
	private String sendIoTMessage(SPIIoTMessageInterface aMessage){
		
		// Marks the start of each 1000-message window used for the rate log below.
		if(counter == 0){
			start = System.currentTimeMillis();
		}
		
		Marker a37evtMarker = null;
		if(aMessage instanceof SPIIoTEvent){
			a37evtMarker = MarkerFactory.getMarker("-EVT");
		}else{
			a37evtMarker = MarkerFactory.getMarker("-NOT");
		}
		LOGGER.info(a37evtMarker, "A37 message received by " + getMicroserviceDefinition().getUuid() + " A37 Wrapper: " + aMessage);
				
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(aMessage.getSourceSubId());
		
		PayloadObject payload = new PayloadObject();
		if(aMessage instanceof SPIIoTEvent){
			payload.setType(PayloadType.EVT);
		}else{
			payload.setType(PayloadType.NOT);
		}
		payload.setValue(new Gson().toJson(aMessage));
		gtwMessage.setPayload(payload);
		
		String defaultEvtPolicy = getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.defaultEventPolicy");
		String defaultEvtTTL = getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.defaultEventTTL");
		
		// TTL is derived by A37Utilities from the configured Sez, the source sub and the default
		// policy and TTL values. sendMessage applies its default TTL only if this yields null.
		Long TTL = A37Utilities.calculateTTL(getConfig().getSez(), aMessage.getSourceSubId(), defaultEvtPolicy, defaultEvtTTL);
		gtwMessage.setTTL(TTL);
		
		gtwMessage.setRoutingKey(getMicroserviceDefinition().getUuid() + ".a37");
		
		counter += 1;
		// Rate is messages per second over the window: 1000 messages in 4 s logs 250.0.
		if(counter == 1000){
			long stop = System.currentTimeMillis();
			double seconds = (stop - start) / 1000.0;
			LOGGER.info(a37evtMarker, "A37 evt ratio for " + getMicroserviceDefinition().getUuid() + ": " + (1000/seconds));
			counter = 0;
		}
		
		boolean messageSent = sendMessage(gtwMessage);
		
		if(!messageSent){
			LOGGER.info(a37evtMarker, "Queue unsent event {}", getMicroserviceDefinition().getUuid());
			// Unsent messages are kept by the queue service rather than dropped.
			queueService.saveMessage(gtwMessage);
		}
		
		return "";
	}
	
	@Override
	public void manageUndeliveredMessage(GtwMessage undeliveredMessage){
		System.out.println("Requeue undelivered event");
		queueService.saveMessage(undeliveredMessage);
	}
	
	@Override
	public GtwMessage manageInvokeRequest(GtwMessage input) throws InvokeException {
		
		GtwMessage response = null;
		
		// Only FUN and K10 payloads are handled; any other type gets an empty message back.
		switch(input.getPayload().getType()){
			case FUN : 
				response = manageFunRequest(input);
				break;
			case K10 : 
				response = manageK10Request(input);
				break;
			default :
				response = new GtwMessage();
				break;
		}
		
		return response;
	}
	
	/**
	 * Builds an event for the first sub in the plugin's list and fills each variable from its conf
	 * row's "Name" and "DftVal". A default of "*BLANKS" in any case becomes an empty string, and
	 * the event goes through the normal send path.
	 */
	public void simulateFire(){
		SubInterface sub = (SubInterface) getPlugin().getSubList().get(0);
		if(sub != null){	
			ArrayList<Hashtable<String, String>> confTable = sub.getConf().getConfTable();
			
			SPIIoTEvent evtField = new SPIIoTEvent(sub.getId());
			String varName;
			String varValue;
			Iterator<Hashtable<String, String>> confTableIterator = confTable.iterator();
			Hashtable<String, String> varRow; 
			while (confTableIterator.hasNext())
			{
				varRow = (Hashtable<String, String>) confTableIterator.next();
				varName = varRow.get("Name");
				varValue = varRow.get("DftVal");
				if(varValue.equalsIgnoreCase("*BLANKS")){
					varValue = "";
				}
				evtField.setData(varName, varValue);
			}
	
			fieldEventPerformed(evtField);
		}
	}
	
	/**
	 * Parses the payload JSON as a K10Request, converts it to connector input, calls the plugin
	 * and returns its output as a map. The MAP payload is the JSON of that map, which Gson writes
	 * as "null" when there was no data or no plugin output.
	 */
	private GtwMessage manageK10Request(GtwMessage input) throws InvokeException{
		GtwMessage response = new GtwMessage();
		
		IoTConnectorInput connInput = null;
		String jsonK10Data = input.getPayload().getValue();
		if(jsonK10Data != null && jsonK10Data.length() > 0){
			Type typeOfHashMap = new TypeToken<K10Request>(){}.getType();
			K10Request k10 = new Gson().fromJson(jsonK10Data, typeOfHashMap);
			connInput = createConnectorInput(k10);
		}
		
		IoTConnectorResponse connOutput = null;
		if(connInput != null){
			String inputValues = "";
			// Builds one log line, e.g. entries a=1 and b=2 give "Response Input Key: a = 1; b =
			// 2".
			Iterator<Map.Entry<String, String>> iterator = connInput.getPropertyTable().entrySet().iterator();
			int c = 0;
			while (iterator.hasNext()){
				Map.Entry<String, String> entry = iterator.next();
				if(c==0){
					inputValues+= "Response Input Key: " + entry.getKey() + " = " + entry.getValue();
				}else{
					inputValues = (inputValues.trim() + "; " + entry.getKey() + " = " + entry.getValue()); 
				}
				c++;
			}
			
			Marker a37k10Marker = MarkerFactory.getMarker("-K10");
			LOGGER.info(a37k10Marker, "Invocation K10 - " + inputValues);
			
			connOutput = getPlugin().invoke(connInput);
		}
		
		Map<String, String> connResponse = null;
		if(connOutput != null){
			connResponse = manageConnectorResponse(connOutput);
		}
		
		PayloadObject responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(connResponse));
		response.setPayload(responsePayload);
		
		return response;
	}
	
	/**
	 * Only the value "PLUGIN.CONFIG" fills a response, with the configuration as JSON in a TXT
	 * payload; any other value returns an empty message.
	 */
	private GtwMessage manageFunRequest(GtwMessage input){
		
		GtwMessage response = new GtwMessage();
		
		switch(input.getPayload().getValue()){
		case "PLUGIN.CONFIG" : 
			PayloadObject responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(getConfig()));
			response.setPayload(responsePayload);
			break;
		}
		
		return response;		
	}
	
	/**
	 * Copies the sub id and every data entry, casting each value to String.
	 */
	private IoTConnectorInput createConnectorInput(K10Request k10){
		IoTConnectorInput connInput = new IoTConnectorInput();
		connInput.setSubId(k10.getSubId());
		Iterator<String> keyIterator = k10.getData().keySet().iterator();
		String key = null;
		String value = null;
		while(keyIterator.hasNext()){
			key = keyIterator.next();
			value = (String) k10.getData().get(key);
			connInput.addData(key, value);
		}
		return connInput;
	}
	
	/**
	 * Copies every key reported by the connector response into a Hashtable with its data value.
	 */
	private Map<String, String> manageConnectorResponse(IoTConnectorResponse connResponse){
		Map<String, String> responseMap = new Hashtable<String, String>();
		
		Enumeration<String> keys = connResponse.getKeys();
		while(keys.hasMoreElements()){
			String key = (String) keys.nextElement();
			String value = connResponse.getData(key);
			responseMap.put(key, value);
		}
		return responseMap;
	}
	
	@Override
	public synchronized void destroy() {
		// Runs once: the shutdown hook after /destroy would unregister a successor of the same id.
		if (destroyed) return;
		destroyed = true;
		
		queueService.stopService();
		
		stopWrapper();
		
		try{
			logInfo("Stop registrationThread - microservice " + getMicroserviceDefinition().getUuid());
			registrationThread.stopRegistrationThread();
			
			logInfo("Unregister microservice " + getMicroserviceDefinition().getUuid());
			getOutputDispatcher().unregisterMicroservice(getMicroserviceDefinition());
		}catch(IOException io){
			logError(io.getMessage());
		}
		
		appender.destroy();
	}
	
	@Override
	public boolean isActive() {
		boolean result = false;
		
		if(getPlugin() != null && getPlugin().ping()){
			result = true;
		}
		
		return result;
	}
	
	@Override
	public Logger getLogger(){
		return LOGGER;
	}
	
	
	/**
	 * getPlugin runs the class scan here. With no plugin found, no thread starts and alive stays
	 * false.
	 */
	public void startWrapper(){
		logInfo("Starting A37 wrapper for section " + getMicroserviceDefinition().getUuid());
		
		if(getPlugin() != null){
			
			// Waits until the configuration is available, then initializes the plugin
			Runnable confThread = new Runnable(){
				@Override
				public void run() {
					
					// wait(5000) on the runnable's own monitor acts as a 5-second pause, since
					// nothing in this class notifies it.
					while(configAlive){
						SezInterface configuration = getConfiguration();
						
						if(configuration != null){
							IoTConnectorConf connectorConf = new IoTConnectorConf();
							// Every conf key and every sub of the configuration is copied into the
							// connector configuration before plugin init.
							for(String key : getConfiguration().getConf().getKeys()){
								connectorConf.addData(key, getConfiguration().getConf().getValue(key));
							}
							Iterator<String> subTableIterator = getConfiguration().getSubTable().keySet().iterator();
							while(subTableIterator.hasNext()){
								connectorConf.addSub((SubInterface) getConfiguration().getSubTable().get(subTableIterator.next()));
							}
							getPlugin().init(getConfiguration(), connectorConf);
							// The listener is added after init, and alive is set last, so pings
							// answer PING_OK only once events can flow.
							getPlugin().addEventListener(ExtA37PluginWrapper.this);
							
							alive = true;
							configAlive = false;
							
							return;
						}
						
						try{
							synchronized(this){
								this.wait(5000);
							}
						}catch(InterruptedException e){
							logError(e);
						}
					}
				}
			};
			
			new Thread(confThread).start();
		}else{
			logInfo("A37 plugin external instance not connected");
			alive = false;
		}
	}
	
	/**
	 * Unplug errors are logged, and both flags are cleared regardless, which also ends the
	 * configuration thread.
	 */
	public void stopWrapper(){
		logInfo("Stopping A37 wrapper for section " + getMicroserviceDefinition().getUuid());
		if(getPlugin() != null){
			try {
				getPlugin().unplug();
			} catch (Exception e) {
				LOGGER.error("", e);
			}
		}
		alive = false;
		configAlive = false;
	}
	
	public boolean initialized(){
		boolean result = false;
		
		if(alive){
			result = getPlugin().ping();
		}
		
		return result;
	}
	
	/**
	 * Lazy: while getConfig returns null, each call triggers another read.
	 */
	public SezInterface getConfiguration(){
		if(configuration == null){
			configuration = readConfiguration();
		}
		return configuration;
	}
	
	/**
	 * Converts the config service's Sez into the plugin's IotspiSezImpl, including its conf values
	 * and each sub's id, name, message table and conf table under the same key. Returns null when
	 * no config is available. The UUID set is the prefixed one, and logging is on only for the
	 * exact value "Yes".
	 */
	private SezInterface readConfiguration(){
		logInfo("Read configuration for section " + getMicroserviceDefinition().getUuid());
		IotspiSezImpl iotspiSez = null;
		GtwMicroserviceConfig config = getConfig();
		
		if(config != null){
			Sez sez = config.getSez();
			
			iotspiSez = new IotspiSezImpl();
		
			iotspiSez.setId(sez.getId());
			iotspiSez.setName(sez.getName());
			iotspiSez.setPgm(sez.getPgm());
			iotspiSez.setTogg(sez.getTOgg());
			iotspiSez.setPluginClass(sez.getPluginClass());
			iotspiSez.setType(sez.getType());
			
			iotspiSez.setUUID(getMicroserviceDefinition().getUuid());
			
			iotspiSez.setLogger(LOGGER);
		
			if(getConfig().getSez().getLog().equals("Yes")){
				iotspiSez.setLog(true);
			}else{
				iotspiSez.setLog(false);
			}
			
			IotspiSezConfImpl iotspiSezConf = new IotspiSezConfImpl();
			Iterator<String> sezConfIterator = sez.getConf().getPropertyTable().keySet().iterator();
			while(sezConfIterator.hasNext()){
				String key = sezConfIterator.next();
				String value = (String) sez.getConf().getPropertyTable().get(key);
				iotspiSezConf.addValue(key, value);
			}
			iotspiSez.setConf(iotspiSezConf);
			
			Iterator<String> subIterator = sez.getSubTable().keySet().iterator();
			while(subIterator.hasNext()){
				String subKey = subIterator.next();
				Sub sub = (Sub) sez.getSubTable().get(subKey);
				IotspiSubImpl iotspiSub = new IotspiSubImpl();
				iotspiSub.setId(sub.getId());
				iotspiSub.setName(sub.getName());
				
				SubMessage message = sub.getMessage();
				IotspiSubMessageImpl iotspiMessage = new IotspiSubMessageImpl();
				iotspiMessage.setConfTable(message.getConfTable());
				iotspiSub.setSubMessage(iotspiMessage);
				
				SubConf subConf = sub.getConf();
				IotspiSubConfImpl iotspiSubConf = new IotspiSubConfImpl();
				iotspiSubConf.setConfTable(subConf.getConfTable());
				iotspiSub.setSubConf(iotspiSubConf);
				
				iotspiSez.getSubTable().put(subKey, iotspiSub);
			}
		}
		
		return iotspiSez;
	}
	
	/**
	 * The lookup uses the uuid without its "A37-" prefix; a null result is not cached, so the next
	 * call asks the config service again.
	 */
	private GtwMicroserviceConfig getConfig(){
		if(config == null){
			config = getConfigReader().getConfig(ConfigType.A37, this.getMicroserviceDefinition().getUuid().substring("A37-".length()));
		}
		return config;
	}
	
	/**
	 * Scans "com.telbetix" for subclasses of SPIIoTConnectorAdapter and instantiates each one. The
	 * last successful instance in set iteration order is kept. Returns null when none is found,
	 * and the scan repeats on every call until one is.
	 */
	public SPIIoTConnectorInterface getPlugin(){
		if(plugin == null){
			Reflections reflections = new Reflections("com.telbetix");
			Set<Class<? extends SPIIoTConnectorAdapter>> classes = reflections.getSubTypesOf(SPIIoTConnectorAdapter.class);
			
			for(Class<? extends SPIIoTConnectorAdapter> c : classes){
				try {
						plugin = (SPIIoTConnectorInterface)c.newInstance();
					
				} catch (Exception e) {
					LOGGER.error("", e);
				}
			}
		}
		return plugin;
	}
	
	/**
	 * Lazily created so init can set the config URL on the same instance that getConfig later
	 * uses.
	 */
	private ConfigReader getConfigReader(){
		if(configReader == null){
			configReader = new ConfigReader();
		}
		return configReader;
	}
	
	/**
	 * One dispatcher is shared by the registration thread, the appender, message sends and
	 * unregistration.
	 */
	private PluginHttpDispatcher getOutputDispatcher(){
		if(outputDispatcher == null){
			outputDispatcher = new PluginHttpDispatcher();
		}
		return outputDispatcher;
	}
}
