/*
 * Base for a gateway microservice that builds its definition from properties, registers through a
 * registration thread and the injected dispatcher, and routes incoming messages. Outgoing traffic
 * goes through sendMessage, which fills in a default routing key, timestamp and TTL. request sends
 * a REQ and blocks on a one-slot queue kept in a static map under its correlation id until invoke
 * drops the matching RES or REF into it. setConfig rewrites the properties file from submitted
 * values, rebuilds the definition and runs init again. Subclasses supply the logger and the
 * handling of ordinary requests.
 */
package com.telbetix.gateway.commons.microservice.impl;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.logback.GatewayAppenderCheckLevel;
import com.telbetix.gateway.commons.microprofile.GtwConfigSource;
import com.telbetix.gateway.commons.microservices.MicroservicesUtilities;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.GtwMicroserviceInterface;
import com.telbetix.gateway.models.microservice.InvokeException;
import com.telbetix.gateway.models.registration.RegistrationThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.eclipse.microprofile.config.spi.ConfigSource;
import org.slf4j.Logger;

@ApplicationScoped
public abstract class MicroserviceImpl implements GtwMicroserviceInterface {

	private GtwMicroserviceDef gtwMicroserviceDef;
	private ConfigSource config;
	/**
	 * Shared by every instance, so invoke on any instance can wake a request waiting on another;
	 * keys are correlation ids of requests still waiting.
	 */
	private static Map<String, BlockingQueue<GtwMessage>> lockQueues = null;
	
	@Inject
	protected DispatcherInterface outputDispatcher;
	
	@Inject
	protected GatewayAppenderCheckLevel appender;
	
	@Inject
	protected CheckFileProperties checkFileProperties;
	
	protected RegistrationThread registrationThread;
		
	@PostConstruct
	public void postCostruct() {
		// Only the first instance creates the map; later instances keep the existing one and its
		// pending entries.
		if(lockQueues == null) {
			lockQueues = new ConcurrentHashMap<String, BlockingQueue<GtwMessage>>();
		}		
	}
		
	/**
	 * Also stores the source, which setConfig later needs for its name, so this overload must run
	 * before setConfig.
	 */
	public boolean init(ConfigSource configSource) {
		return init(loadMicroserviceDefinition(configSource));
	}
	
	@Override
	public boolean init(GtwMicroserviceDef gtwMicroserviceDef) {
		// A new registration thread is built on every call, even when the definition is not
		// configured and it is never started.
		registrationThread = new RegistrationThreadImpl(outputDispatcher, getLogger());
		this.gtwMicroserviceDef = gtwMicroserviceDef;
		
		// Only a configured definition registers and initialises the appender; otherwise the
		// method returns false and nothing is started.
		if (gtwMicroserviceDef.isConfigurated()) {
			logInfo("Register microservice " + getMicroserviceDefinition().getUuid());
			registrationThread.setMicroservice(this);
			registrationThread.startRegistrationThread();
			
			appender.init(getMicroserviceDefinition().getUuid());

			return true;
		} else {
			logError("Microservice " + getMicroserviceDefinition().getUuid()
					+ " not configured. Isn't possible to register");
			return false;
		}
	}

	@Override
	public void destroy() {
		// Unregistering happens only for configured definitions, but the appender is destroyed in
		// every case; if stopping the thread throws, unregisterMicroservice is skipped and the
		// error is only logged.
		if (gtwMicroserviceDef.isConfigurated()) {

			logInfo("Unregister microservice " + getMicroserviceDefinition().getUuid());
			try {
				registrationThread.stopRegistrationThread();
				outputDispatcher.unregisterMicroservice(getMicroserviceDefinition());
			} catch (IOException e) {
				logError(e);

			}
		}
		appender.destroy();
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public GtwMicroserviceDef getMicroserviceDefinition() {
		return gtwMicroserviceDef;
	}
	
	public ConfigSource getConfigSource() {
		return config;
	}
	
	/**
	 * Each key maps to an array whose first element is the value used; the config source set by
	 * init(ConfigSource) supplies the file name, so it must not be null here.
	 */
	public void setConfig(Map<String, String[]> map) {
		String name=config.getName();
		Properties props = new Properties();
		try {
			File fileProps = new File(ConfigHelper.CONFIG_BASEPATH+name);
			// The existing file is deleted and written again from scratch, so keys missing from
			// the map are lost.
			if(fileProps.exists())fileProps.delete();
			Map<String, String[]> cloneMap = clone(map);
			for(Map.Entry<String, String[]> record : cloneMap.entrySet()){
				logDebug("Key "+record.getKey()+"  value: "+record.getValue()[0]);
				// An empty value is dropped only when the key ends in a digit, e.g.
				// "gtwMicroservice.bindingKey2" with "" is skipped while "gtwMicroservice.URL"
				// with "" is stored as an empty string.
				if(record.getValue()[0].isEmpty()&&Character.isDigit(record.getKey().charAt(record.getKey().length()-1)))continue;
				props.put(record.getKey(), record.getValue()[0]);
				logDebug("Proprietà "+props);
			}
			// Forced to "1" so the rebuilt definition counts as configured and the init call below
			// registers it.
			props.put("gtwMicroservice.configurated", "1");
			try (OutputStream out = new FileOutputStream(fileProps)) {
	            props.store(out, "");
	            out.flush();
			}
		}catch(Exception e) {
			logError(e.getMessage());
		}
		GtwMicroserviceDef gtwMicroserviceDef = new GtwMicroserviceDef();
		// Same key mapping as loadMicroserviceDefinition; the two switches must be kept in step.
		for(Map.Entry<Object, Object> e : props.entrySet()) {
			switch (e.getKey().toString()) {
			case "gtwMicroservice.UUID":
				gtwMicroserviceDef.setUuid(e.getValue().toString());
				break;
			case "gtwMicroservice.URL":
				gtwMicroserviceDef.setUrl(e.getValue().toString());
				break;
			case "gtwMicroservice.routingKey":
				gtwMicroserviceDef.setRoutingKey(e.getValue().toString());
				break;
			case "gtwMicroservice.configurated":
				if (e.getValue().toString().equals("1"))
					gtwMicroserviceDef.setConfigurated(true);
				break;
			// Properties has no iteration order, so bindingKey1 and bindingKey2 can be added to
			// the list in either order.
			case "gtwMicroservice.bindingKey1":
				String bindingKey = e.getValue().toString();
				
				if (bindingKey != null)
					gtwMicroserviceDef.getBindingKeys().add(bindingKey);
				
				break;
			case "gtwMicroservice.bindingKey2":
				bindingKey = e.getValue().toString();
				
				if (bindingKey != null)
					gtwMicroserviceDef.getBindingKeys().add(bindingKey);
				
				break;			
			case "gtwMicroservice.A37":
				if (e.getValue().toString().equals("1"))
					gtwMicroserviceDef.setA37Plugin(true);
				break;	
			case "gtwMicroservice.A38":
				if (e.getValue().toString().equals("1"))
					gtwMicroserviceDef.setA38Plugin(true);
				break;	
			// Unrecognised keys are kept as raw strings, which is where the hub URL read just
			// below comes from.
			default:
				gtwMicroserviceDef.getOtherValues().put(e.getKey().toString(), e.getValue().toString());
				break;
			}
		}
		gtwMicroserviceDef.setDelocalized(
        		MicroservicesUtilities.isDelocalized(
        				gtwMicroserviceDef.getOtherValues().get("gtwMicroservice.hub.URL"), 
        				gtwMicroserviceDef.getUrl()));
		GtwConfigSource configSource = null;
		try {
			
			List<Properties> list = new ArrayList<>();
			list.add(props);
			// The new source is named by UUID; if building it fails, null is what gets registered
			// below.
			configSource = new GtwConfigSource(gtwMicroserviceDef.getUuid(),list);
			
		 } catch (Exception e) {
			logError("Microservice " + getMicroserviceDefinition().getUuid() + ": " + e.getMessage());
		}
			checkFileProperties.registerConfigSource(configSource);
		 
		 // destroy runs on the field, which still holds the previous definition, so the old
		 // registration is stopped before init replaces the definition.
		 if(gtwMicroserviceDef.isReady())this.destroy();
		 this.init(gtwMicroserviceDef);
	}
	private GtwMicroserviceDef loadMicroserviceDefinition(ConfigSource configSource) {
		
		this.config=configSource;
		
		GtwMicroserviceDef gtwMicroserviceDef = null;
		InputStream propsIs = null;
		Properties props = new Properties();
		
		try {
			// Without a source, the definition comes from gtw-service-config.properties on the
			// context class loader.
			if (configSource == null) {
				propsIs = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream("gtw-service-config.properties");

				props.load(propsIs);
			} else {
				props.putAll(configSource.getProperties());
			}
			
			gtwMicroserviceDef = new GtwMicroserviceDef();
			
			for(Map.Entry<Object, Object> e : props.entrySet()) {
				switch (e.getKey().toString()) {
				case "gtwMicroservice.UUID":
					gtwMicroserviceDef.setUuid(e.getValue().toString());
					break;
				case "gtwMicroservice.URL":
					gtwMicroserviceDef.setUrl(e.getValue().toString());
					break;
				case "gtwMicroservice.routingKey":
					gtwMicroserviceDef.setRoutingKey(e.getValue().toString());
					break;
				case "gtwMicroservice.configurated":
					if (e.getValue().toString().equals("1"))
						gtwMicroserviceDef.setConfigurated(true);
					break;
				case "gtwMicroservice.bindingKey1":
					String bindingKey = e.getValue().toString();
					
					if (bindingKey != null)
						gtwMicroserviceDef.getBindingKeys().add(bindingKey);
					
					break;
				case "gtwMicroservice.bindingKey2":
					bindingKey = e.getValue().toString();
					
					if (bindingKey != null)
						gtwMicroserviceDef.getBindingKeys().add(bindingKey);
					
					break;			
				case "gtwMicroservice.A37":
					if (e.getValue().toString().equals("1"))
						gtwMicroserviceDef.setA37Plugin(true);
					break;	
				case "gtwMicroservice.A38":
					if (e.getValue().toString().equals("1"))
						gtwMicroserviceDef.setA38Plugin(true);
					break;	
				default:
					gtwMicroserviceDef.getOtherValues().put(e.getKey().toString(), e.getValue().toString());
					break;
				}
			}
			gtwMicroserviceDef.setDelocalized(
	        		MicroservicesUtilities.isDelocalized(
	        				gtwMicroserviceDef.getOtherValues().get("gtwMicroservice.hub.URL"), 
	        				gtwMicroserviceDef.getUrl()));
		} catch (IOException e) {
			logError(e);
		} finally {
			if (propsIs != null) {
				try {
					propsIs.close();
				} catch (IOException e) {
					logError(e);
				}
			}
		}
		
		// Null when loading throws IOException, because the definition is only created after
		// loading succeeds.
		return gtwMicroserviceDef;
	}


	
	/**
	 * Effettua l'instradamento dei messaggi ricevuti. In particolare:
	 * 1-le risposte (RES/REF) con cId vengono consegnate alla coda di attesa della REQ
	 * 2-le notifiche REF vengono gestite come messaggi non consegnati
	 * 3-negli altri casi il messaggio viene passato al ms e l'eventuale risposta inviata al mittente
	 */
	public void invoke(GtwMessage input) throws InvokeException {
		
		// LOG payloads are not written at debug level.
		if (!input.getPayload().getType().equals(PayloadType.LOG))
			logDebug("Invoked with " + input);
		
		String correlationId = input.getCorrelationId();
		
		// A RES or REF with a non-empty correlation id is a reply and never reaches
		// manageInvokeRequest or sendResponse.
		if(correlationId != null && 
				correlationId.length() > 0 && 
				(input.getMessageType() == MessageType.RES || input.getMessageType() == MessageType.REF)) {
			
			if(lockQueues.containsKey(correlationId)) {
				// offer fails when the one-slot queue already holds a reply; a reply arriving
				// after the request timed out finds no queue at all.
				if(lockQueues.get(correlationId).offer(input)) {
					logDebug("Response offered to wait queue " + correlationId + " from " + input.getFrom());
				} else {
					logDebug("Cannot offer response to wait queue " + correlationId + " from " + input.getFrom());
				}
			} else {
				logDebug("No waiting queue for response message with correlationId "+correlationId+" from "+input.getFrom());				
			}
			
			if (input.getMessageType() == MessageType.REF) {
				Gson gson = new Gson();
				// A REF carries the undelivered message as JSON in its payload value, parsed here
				// with Gson.
				GtwMessage undeliveredMsg = gson.fromJson(input.getPayload().getValue(), GtwMessage.class);
				manageUndeliveredMessage(undeliveredMsg);
			}
		} else {
			GtwMessage response = null;
			// A REF without a correlation id leaves response null, so sendResponse sends nothing.
			if (input.getMessageType() == MessageType.REF) {
				Gson gson = new Gson();
				GtwMessage undeliveredMsg = gson.fromJson(input.getPayload().getValue(), GtwMessage.class);
				manageUndeliveredMessage(undeliveredMsg);
			} else {
				response = manageInvokeRequest(input);
			}
			sendResponse(input, response);			
		}
		
	}
	
	public boolean sendMessage(GtwMessage msg) {
		boolean result = false;
		if (getMicroserviceDefinition().isReady()) {
			if (msg.getRoutingKey() == null)
				msg.setRoutingKey(getMicroserviceDefinition().getRoutingKey());
			
			// Defaults are applied only to fields still null, so values set by the caller are
			// kept.
			if (msg.getTimestamp() == null)
				msg.setTimestamp(new Long(System.currentTimeMillis()));
			
			// 30000 is the same number request uses as its default wait in milliseconds.
			if (msg.getTTL() == null)
				msg.setTTL(new Long(30000));
			
			String logMsg = "Sending message from " + msg.getFrom() + " with routing path " + msg.getRoutingKey();
			
			if (msg.getCorrelationId() != null)
				logMsg = logMsg + " with cId " + msg.getCorrelationId();
			
			logDebug(logMsg);

			// Returns true once the dispatcher accepts the message, false when the definition is
			// not ready or the dispatcher throws IOException.
			try {
				outputDispatcher.sendMessage(msg);
				result = true;
			} catch (IOException e) {
				logError(e);
				result = false;
			}
			
		} else {
			getLogger().error("Microservice " + getMicroserviceDefinition().getUuid() + " not ready. Cannot send message");
		}
		return result;
		
	}
	
	public GtwMessage request(GtwMessage input, long timeout) {
		
		logDebug("Request received by "+getMicroserviceDefinition().getUuid());

		GtwMessage response = null;
		
		// Capacity one: the first reply fills it, and any further reply with the same id is
		// refused by offer in invoke.
		BlockingQueue<GtwMessage> lockQueue = new ArrayBlockingQueue<GtwMessage>(1);
		// The id is a decimal count starting at the milliseconds when the request starts, raised
		// until no pending request uses it. Registered before sending, so a fast reply already
		// finds its queue.
		long idValue = System.currentTimeMillis();
		while (lockQueues.putIfAbsent(""+idValue, lockQueue) != null) idValue++;
		String correlationId = ""+idValue;
		// The caller's message is changed in place to a REQ carrying the new id.
		input.setMessageType(MessageType.REQ);
		input.setCorrelationId(correlationId);
		
		// The result is ignored; if sending fails, poll simply waits the full timeout and null is
		// returned.
		sendMessage(input);
		
		try {
			// Returns null on timeout; an interrupt is logged and also ends with null.
			response = lockQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			lockQueues.remove(correlationId);
			logError(e);
		}
		// Removed in every case, so a reply arriving later is only logged by invoke.
		lockQueues.remove(correlationId);
		
		// A REF reply is turned into null, so the caller sees the same result as a timeout.
		if (response != null && response.getMessageType() == MessageType.REF) {
			response = null;
		}
			
		return response;
    }
	
	public GtwMessage request(GtwMessage input) {
		return request(input, 30000);
	}
	
	@Override
	public void manageUndeliveredMessage(GtwMessage undeliveredMessage) {
		// Messages without a payload or with a LOG payload are printed to standard output; all
		// others go to the logger at info level.
		if (undeliveredMessage == null) {
			logError("Undelivered message is null ");
		} else {
			if (undeliveredMessage.getPayload() == null)
				System.out.println(getMicroserviceDefinition().getUuid()+"Undelivered message from " + undeliveredMessage.getFrom()+ " with routingKey "+undeliveredMessage.getRoutingKey());
			else
				if (undeliveredMessage.getPayload().getType().equals(PayloadType.LOG))
					System.out.println(getMicroserviceDefinition().getUuid()+"Undelivered message from " + undeliveredMessage.getFrom()+ " with routingKey "+undeliveredMessage.getRoutingKey());
				else
					logInfo("Undelivered message from " + undeliveredMessage.getFrom()+ " with routingKey "+undeliveredMessage.getRoutingKey());
		}
	}
	
	public void sendResponse(GtwMessage input, GtwMessage response) {
		
		// Sends only a non-null response that is a REF, or one answering a REQ that had a
		// correlation id.
		if (response != null && (response.getMessageType() == MessageType.REF
				|| (input.getCorrelationId() != null && input.getMessageType() == MessageType.REQ))) {
			response.setFrom(getMicroserviceDefinition().getUuid());
			// The reply goes to the sender's inbound key: a message from "ms-a" is answered on
			// "ms-a.in".
			response.setRoutingKey(input.getFrom()+".in");
			
			// Any non-REF response is sent as RES, whatever type the handler set.
			if (response.getMessageType() != MessageType.REF)
				response.setMessageType(MessageType.RES);
			
			if (input.getCorrelationId() != null)
				response.setCorrelationId(input.getCorrelationId());
			
			sendMessage(response);
		}
	}
		
	/**
	 * These helpers delegate to the logger the subclass supplies through getLogger.
	 */
	public void logDebug(String message) {
		getLogger().debug(message);
	}

	public void logWarning(String message) {
		getLogger().warn(message);
	}
	
	public void logInfo(String message) {
		getLogger().info(message);
	}
	
	public void logError(String message) {
		getLogger().error(message);
	}
	
	@Override
	public abstract Logger getLogger();

	/**
	 * Logs an empty message with the exception and its stack trace.
	 */
	public void logError(Throwable exception) {
		getLogger().error("", exception);
	}
	
	// Restores the leading "g" on keys that arrive as "twMicroservice.*"
	private Map<String, String[]> clone(Map<String, String[]> original){
		
		// A new map is built so the caller's map is not modified; the value arrays themselves are
		// shared, not copied.
		Map<String, String[]> copy = new HashMap<>();
		for(Map.Entry<String, String[]> entry  : original.entrySet()) {
			// E.g. "twMicroservice.URL" becomes "gtwMicroservice.URL"; if both forms are present,
			// whichever comes later in iteration overwrites the other.
			if(entry.getKey().startsWith("twMicroservice.")) {
				copy.put("g"+entry.getKey(),entry.getValue());
			}else {
				copy.put(entry.getKey(), entry.getValue());
			}
		}
		return copy;
	}
}
