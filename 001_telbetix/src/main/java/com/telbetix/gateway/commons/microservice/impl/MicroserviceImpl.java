package com.telbetix.gateway.commons.microservice.impl;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.logback.GatewayAppenderCheckLevel;
import com.telbetix.gateway.commons.microprofile.GtwConfigSource;
import com.telbetix.gateway.commons.microservices.MicroservicesUtilities;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;
import com.telbetix.gateway.models.message.PayloadObject;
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
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.eclipse.microprofile.config.spi.ConfigSource;
import org.slf4j.Logger;

/**
 * Microservice implementation. This class contains many common methods. Subclasses must provide the logger.
 *
 */
@ApplicationScoped
public abstract class MicroserviceImpl implements GtwMicroserviceInterface {

	/**
	 * Microservice definition
	 */
	private GtwMicroserviceDef gtwMicroserviceDef;

	private ConfigSource config;

	/**
	 * The map is static, so every instance shares it. A response received by any instance can
	 * reach a request waiting in another. Keys are correlation ids.
	 */
	private static Map<String, BlockingQueue<GtwMessage>> lockQueues = null;
	private static final AtomicLong REQUESTS = new AtomicLong();

	@Inject
	protected DispatcherInterface outputDispatcher;

	@Inject
	protected GatewayAppenderCheckLevel appender;

	@Inject
	protected CheckFileProperties checkFileProperties;

	/**
	 * Registration thread
	 */
	protected RegistrationThread registrationThread;

	/**
	 * It initializes the lockQueues hashmap
	 */
	@PostConstruct
	public void postCostruct() {

		// Only the first instance creates the map, and later instances reuse it.
		if (lockQueues == null) {

			// Initialiace lockQueues
			lockQueues = new ConcurrentHashMap<String, BlockingQueue<GtwMessage>>();
		}
	}

	public boolean init(ConfigSource configSource) {
		return init(loadMicroserviceDefinition(configSource));
	}

	/**
	 * It registers the microservice and starts the registration thread
	 * 
	 * @param gtwMicroserviceDef
	 */
	@Override
	public boolean init(GtwMicroserviceDef gtwMicroserviceDef) {

		boolean result = false;
		// A new registration thread object is created on every init call, including re-inits from
		// setConfig.
		registrationThread = new RegistrationThreadImpl(outputDispatcher, getLogger());

		// Set microservice class
		this.gtwMicroserviceDef = gtwMicroserviceDef;
		// An unconfigured definition is stored but not registered, its appender is not
		// initialised, and false is returned.
		if (gtwMicroserviceDef.isConfigurated()) {

			// Register microservice
			logInfo("Register microservice " + getMicroserviceDefinition().getUuid());
			registrationThread.setMicroservice(this);
			registrationThread.startRegistrationThread();
			appender.init(getMicroserviceDefinition().getUuid());
			result = true;
		} else {
			logError("Microservice " + getMicroserviceDefinition().getUuid()
					+ " not configured. Isn't possible to register");
		}

		return result;
	}

	@Override
	public void destroy() {

		// Requires init() to have run first so the definition is set. The appender is always
		// destroyed, even when nothing was registered.
		if (gtwMicroserviceDef.isConfigurated()) {
			// Unregister microservice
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

	/**
	 * Get microservice definition
	 * 
	 * @return Microservice definition class
	 */
	@Override
	public GtwMicroserviceDef getMicroserviceDefinition() {
		return gtwMicroserviceDef;
	}
	/**
	 * Get the configuration source
	 * 
	 * @return Configuration source
	 */
	public ConfigSource getConfigSource() {
		return config;
	}

	public void setConfig(Map<String, String[]> map) {
		// Requires config to be set, which happens in loadMicroserviceDefinition through
		// init(ConfigSource). The file path is CONFIG_BASEPATH followed by that source's name.
		String name = config.getName();
		Properties props = new Properties();
		try {
			File f = new File(ConfigHelper.CONFIG_BASEPATH + name);
			if (f.exists()) {
				f.delete();
			}
			Map<String, String[]> copy = clone(map);
			for (Entry<String, String[]> record : copy.entrySet()) {
				logDebug("Key " + record.getKey() + " " + " value: " + record.getValue()[0]);
				// Empty values are skipped for keys ending with a digit
				if (!record.getValue()[0].isEmpty() || !Character.isDigit(record.getKey().charAt(record.getKey().length() -1))) {
					props.put(record.getKey(), record.getValue()[0]);
					logDebug("Propriet\u00e0 " + props);
				}
			}

			// This is set after the submitted values, so it overrides any submitted "configurated"
			// value. The rebuilt definition is therefore always configured, and init() at the end
			// registers it.
			props.put("gtwMicroservice.configurated", "1");
			try (java.io.OutputStream out = new FileOutputStream(f)) {
				props.store(out, "");
				out.flush();
			}

		} catch (Exception e) {

			logError(e.getMessage());
		}

		//Set the gtwMicroserviceDef
		GtwMicroserviceDef gtwMicroserviceDef = new GtwMicroserviceDef();
		// props was filled before the file was written, so the definition is still rebuilt from
		// props if the file write fails.
		for (Entry<Object, Object> e : props.entrySet()) {
			switch (e.getKey().toString()) {
			case "gtwMicroservice.UUID":
				gtwMicroserviceDef.setUuid(e.getValue().toString());
				continue;
			case "gtwMicroservice.A38":
				if (e.getValue().toString().equals("1")) {
					gtwMicroserviceDef.setA38Plugin(true);
				}
				continue;
			case "gtwMicroservice.A37":
				if (e.getValue().toString().equals("1")) {
					gtwMicroserviceDef.setA37Plugin(true);
				}
				continue;
			case "gtwMicroservice.routingKey":
				gtwMicroserviceDef.setRoutingKey(e.getValue().toString());
				continue;
			case "gtwMicroservice.bindingKey1":
			case "gtwMicroservice.bindingKey2":
				String bindingKey = e.getValue().toString();
				if (bindingKey != null) {
					gtwMicroserviceDef.getBindingKeys().add(bindingKey);
				}
				continue;
			case "gtwMicroservice.URL":
				gtwMicroserviceDef.setUrl(e.getValue().toString());
				continue;

			case "gtwMicroservice.configurated":
				if (e.getValue().toString().equals("1")) {
					gtwMicroserviceDef.setConfigurated(true);
				}
				continue;
			}

			// Keys not handled above are kept as other values
			gtwMicroserviceDef.getOtherValues().put(e.getKey().toString(), e.getValue().toString());
		}
		// Check if microservice is delocalized
		gtwMicroserviceDef.setDelocalized(MicroservicesUtilities.isDelocalized(
				gtwMicroserviceDef.getOtherValues().get("gtwMicroservice.hub.URL"),
				gtwMicroserviceDef.getUrl()));

		GtwConfigSource configSource = null;
		try {
			List<Properties> list = new ArrayList<>();
			list.add(props);
			configSource = new GtwConfigSource(gtwMicroserviceDef.getUuid(), list);
			
		}catch(Exception e) {
			logError("Microservice " + getMicroserviceDefinition().getUuid() + ": " + e.getMessage());
		}
		checkFileProperties.registerConfigSource(configSource);
		
		// The check is made on the newly built definition. destroy() acts on the definition still
		// held in the field, so the old registration is stopped before init() replaces it.
		if(gtwMicroserviceDef.isReady()) {
			this.destroy();
		}
		this.init(gtwMicroserviceDef);
	}

	private GtwMicroserviceDef loadMicroserviceDefinition(ConfigSource configSource) {
		// The source is stored before loading so that setConfig can later write back to the same
		// file name.
		config = configSource;
		// Microservice
		GtwMicroserviceDef gtwMicroserviceDef = null;

		// InputStream of gtw-service-config.properties
		InputStream propsIs = null;
		// Create a Java Properties Class
		Properties props = new Properties();

		try {
			// Without a source, the definition is read from gtw-service-config.properties on the
			// context classpath.
			if(configSource == null) {
			// Open the configuration properties file and load it
			propsIs = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("gtw-service-config.properties");
			props.load(propsIs);
			
			}
			else {
				props.putAll(configSource.getProperties());
			}
			// Create the MicroserviceDef class
			gtwMicroserviceDef = new GtwMicroserviceDef();

			// Load all properties
			for (Entry<Object, Object> e : props.entrySet()) {

				switch (e.getKey().toString()) {
				case "gtwMicroservice.UUID":
					gtwMicroserviceDef.setUuid(e.getValue().toString());
					continue;
				case "gtwMicroservice.A38":
					if (e.getValue().toString().equals("1")) {
						gtwMicroserviceDef.setA38Plugin(true);
					}
					continue;
				case "gtwMicroservice.A37":
					if (e.getValue().toString().equals("1")) {
						gtwMicroserviceDef.setA37Plugin(true);
					}
					continue;
				case "gtwMicroservice.routingKey":
					gtwMicroserviceDef.setRoutingKey(e.getValue().toString());
					continue;
				case "gtwMicroservice.bindingKey1":
				case "gtwMicroservice.bindingKey2":
					String bindingKey = e.getValue().toString();
					if (bindingKey != null) {
						gtwMicroserviceDef.getBindingKeys().add(bindingKey);
					}
					continue;
				case "gtwMicroservice.URL":
					gtwMicroserviceDef.setUrl(e.getValue().toString());
					continue;

				case "gtwMicroservice.configurated":
					if (e.getValue().toString().equals("1")) {
						gtwMicroserviceDef.setConfigurated(true);
					}
					continue;
				}

				// Keys not handled above are kept as other values
				gtwMicroserviceDef.getOtherValues().put(e.getKey().toString(), e.getValue().toString());
			}

			// Check if microservice is delocalized
			gtwMicroserviceDef.setDelocalized(MicroservicesUtilities.isDelocalized(
					gtwMicroserviceDef.getOtherValues().get("gtwMicroservice.hub.URL"),
					gtwMicroserviceDef.getUrl()));

		} catch (IOException e) {
			logError(e);
			gtwMicroserviceDef = new GtwMicroserviceDef();
		} finally {
			if (propsIs != null) {
				try {
					propsIs.close();
				} catch (IOException e) {
					logError(e);
				}
			}
		}

		// Return the definition (unconfigured if loading failed)
		return gtwMicroserviceDef;

	}

	/**
	 * Dispatch a received message: responses are offered to the waiting request
	 * queue, other messages are handled by the microservice
	 * 
	 * @param input Received message
	 * @throws InvokeException 
	 */
	public void invoke(GtwMessage input) throws InvokeException {

		// Requires a non-null payload. LOG payloads are not debug-logged.
		if (!input.getPayload().getType().equals(PayloadType.LOG)) {
			logDebug("Invoked with " + input);
		}

		// Get the correlationId
		String correlationId = input.getCorrelationId();
		// Only RES and REF messages with a non-empty correlation id go to a waiting queue.
		// Everything else is handled as an incoming request.
		if (correlationId != null && correlationId.length() > 0
				&& (input.getMessageType() == MessageType.RES || input.getMessageType() == MessageType.REF)) {
			// Check for microservices which are waiting the answer
			if (lockQueues.containsKey(correlationId) == true) {

				// Response offered to wait queue
				if (lockQueues.get(correlationId).offer(input) == true) {
					logDebug("Response offered to wait queue " + correlationId + " from " + input.getFrom());
				} else {
					logDebug("Cannot offer response to wait queue " + correlationId + " from " + input.getFrom());
				}
			} else {
				logDebug("No waiting queue for response message with correlationId " + correlationId + " from "
						+ input.getFrom());

			}
			// A REF is first offered to the waiting request, which turns it into null. Its payload
			// value is then parsed as JSON of the undelivered GtwMessage.
			if (input.getMessageType() == MessageType.REF) {
				Gson gson = new Gson();
				GtwMessage undeliveredMsg = gson.fromJson(input.getPayload().getValue(), GtwMessage.class);
				manageUndeliveredMessage(undeliveredMsg);
				
			}
		} else {

			GtwMessage response = null;
		
			if (input.getMessageType() == MessageType.REF) {
				Gson gson = new Gson();
				GtwMessage undeliveredMsg = gson.fromJson(input.getPayload().getValue(), GtwMessage.class);
				manageUndeliveredMessage(undeliveredMsg);
				
			} else if (input.getPayload().getType() == PayloadType.PNG) {
				// A ping is answered here, with "1" while the microservice is active
				response = buildPingResponse(input);
			} else {
				// Let the microservice handle the request
				response = manageInvokeRequest(input);
			}
			// Send response message
			sendResponse(input, response);
		}

	}


	/**
	 * Send message to gateway
	 * 
	 * @param msg Message
	 */
	public boolean sendMessage(GtwMessage msg) {
		boolean result = false;

		// Check if microservice is ready
		if (getMicroserviceDefinition().isReady() == true) {
			// Defaults are applied only to fields still null. The TTL default is 30000 ms.
			if (msg.getRoutingKey() == null) {
				msg.setRoutingKey(getMicroserviceDefinition().getRoutingKey());
			}
			if (msg.getTimestamp() == null) {
				msg.setTimestamp(Long.valueOf(System.currentTimeMillis()));
			}
			if (msg.getTTL() == null) {
				msg.setTTL(Long.valueOf(DEFAULT_MSG_TTL));
			}

			String logMsg = "Sending message from " + msg.getFrom() + " with routing path " + msg.getRoutingKey();

			if (msg.getCorrelationId() != null) {
				logMsg += " with cId " + msg.getCorrelationId();
			}

			logDebug(logMsg);

			try {
				// false when the hub did not take the message
				result = outputDispatcher.sendMessage(msg);

			} catch (IOException e) {
				logError(e);
				result = false;
			}
		} else {

			getLogger().error("Microservice " + getMicroserviceDefinition().getUuid()
					+ " not ready. Cannot send message");
		}

		return result;
	}

	/**
	 * With this method microservice can make request to which expect response.
	 * 
	 * @param input   Request message
	 * @param timeout The timeout intended as the time to wait for a response before
	 *                failing
	 * @return Response message
	 */
	public GtwMessage request(GtwMessage input, long timeout) {
		logDebug("Request received by " + getMicroserviceDefinition().getUuid());

		// Response
		GtwMessage response = null;

		// Calculate correlationId (unique also for requests sent in the same millisecond)
		String correlationId = "" + System.currentTimeMillis() + "." + REQUESTS.incrementAndGet();

		// Prepare message to be sent
		input.setMessageType(MessageType.REQ);
		input.setCorrelationId(correlationId);

		// Create a new lock queue
		BlockingQueue<GtwMessage> lockQueue = new ArrayBlockingQueue<GtwMessage>(1);

		// Put the lock queue into HashMap lockQueues
		lockQueues.put(correlationId, lockQueue);

		// Send message to gateway
		sendMessage(input);

		try {
			// Wait the response the specified time
			response = lockQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			lockQueues.remove(correlationId);
			logError(e);
		}

		// Remove the lock queue from the HashMap lockQueues
		lockQueues.remove(correlationId);

		// A REF (undelivered) reply is returned as null, the same as a timeout.
		if (response != null && response.getMessageType() == MessageType.REF) {
			response = null;
		}
		return response;
	}

	/**
	 * With this method microservice can make request to which expect response
	 * 
	 * @param input Request message
	 * @return Response message
	 */
	public GtwMessage request(GtwMessage input) {
		// The default wait of 30000 ms matches the default TTL applied in sendMessage.
		return request(input, 30000);
	}

	/**
	 * Send a ping to a microservice and wait for its answer
	 * 
	 * @param destination UUID of the microservice
	 * @return true when it answered "1"
	 */
	@Override
	public boolean pingService(String destination) {
		boolean result = false;

		GtwMessage pngMessage = new GtwMessage();
		pngMessage.setFrom(getMicroserviceDefinition().getUuid());
		pngMessage.setRoutingKey(destination + ".in");
		pngMessage.setPayload(new PayloadObject(PayloadType.PNG, ""));

		GtwMessage pngResponse = request(pngMessage);

		if (pngResponse != null && PING_OK.equalsIgnoreCase(pngResponse.getPayload().getValue())) {
			logDebug("Service " + destination + " successful pinged");
			result = true;
		} else {
			logInfo("Service " + destination + " not pinged");
		}
		return result;
	}

	/**
	 * Answer to a ping: "1" while the microservice is active, "0" otherwise
	 * 
	 * @param input Ping request
	 * @return Ping response
	 */
	protected GtwMessage buildPingResponse(GtwMessage input) {
		GtwMessage response = new GtwMessage();
		response.setFrom(getMicroserviceDefinition().getUuid());
		response.setPayload(new PayloadObject(PayloadType.PNG, isActive() ? PING_OK : PING_KO));
		response.setMessageType(MessageType.RES);
		response.setCorrelationId(input.getCorrelationId());
		return response;
	}

	/**
	 * @param undeliveredMessage Undelivered message
	 */
	@Override
	public void manageUndeliveredMessage(GtwMessage undeliveredMessage) {
		if (undeliveredMessage == null) {
			logError("Undelivered message is null ");
		} else {
			if (undeliveredMessage.getPayload() == null) {
				// Undelivered messages with no payload or a LOG payload are written to standard
				// output rather than to the logger.
				System.out.println(getMicroserviceDefinition().getUuid()
						+ ("Undelivered message from " + undeliveredMessage.getFrom() + " with routingKey "
								+ undeliveredMessage.getRoutingKey()));
			} else if (undeliveredMessage.getPayload().getType().equals(PayloadType.LOG)) {
				System.out.println(getMicroserviceDefinition().getUuid()
						+ ("Undelivered message from " + undeliveredMessage.getFrom() + " with routingKey "
								+ undeliveredMessage.getRoutingKey()));
			} else {
				logInfo("Undelivered message from " + undeliveredMessage.getFrom() + " with routingKey "
						+ undeliveredMessage.getRoutingKey());

			}
		}
	}

	/**
	 * Send a response message
	 * 
	 * @param input    Input message
	 * @param response Response message
	 */
	public void sendResponse(GtwMessage input, GtwMessage response) {
		if (response != null && response.getMessageType() == MessageType.REF) {

			// A REF response keeps its message type
			response.setFrom(getMicroserviceDefinition().getUuid());
			// The reply goes to the sender's ".in" key, so a message from "abc" is answered on
			// "abc.in".
			response.setRoutingKey(input.getFrom() + ".in");
			if (input.getCorrelationId() != null) {
				response.setCorrelationId(input.getCorrelationId());
			}

			// Send message
			sendMessage(response);

		} else if (response != null && input.getCorrelationId() != null && input.getMessageType() == MessageType.REQ) {
			response.setFrom(getMicroserviceDefinition().getUuid());
			response.setRoutingKey(input.getFrom() + ".in");

			if (response.getMessageType() != MessageType.REF) {
				response.setMessageType(MessageType.RES);

			}
			if (input.getCorrelationId() != null) {
				response.setCorrelationId(input.getCorrelationId());
			}
			sendMessage(response);
		}
	}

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

	public void logError(Throwable exception) {
		getLogger().error("", exception);
	}

	/**
	 * Get application logger
	 * 
	 * @return Application logger
	 */
	@Override
	public abstract Logger getLogger();

	private Map<String, String[]> clone(Map<String, String[]> original) {
		Map<String, String[]> copy = new HashMap<>();
		for (Entry<String, String[]> entry : original.entrySet()) {
			// A key starting with "twMicroservice." gets a leading "g", so "twMicroservice.URL" is
			// stored as "gtwMicroservice.URL" and reaches the matching case below. Other keys are
			// kept unchanged. The value arrays are shared with the original map, not copied.
			if(entry.getKey().startsWith("twMicroservice.")) {
				copy.put("g"+entry.getKey(), entry.getValue());
			}else {
	        copy.put(entry.getKey(), entry.getValue());
			}
	    }
		return copy;
	}

}
