/*
 * Wraps an injected field-device connector as a gateway microservice. init renames the definition
 * with an "A37-" prefix, starts registration and an event queue service, and launches a background
 * thread that waits for configuration, then initializes the connector and registers this object as
 * its event listener. Field events become EVT messages sent through the HTTP dispatcher, and
 * events that cannot be sent go to the queue service. Incoming messages arrive through invoke: RES
 * and REF messages with a correlation id wake the request() call waiting in the static lockQueues
 * map, and the rest get a ping reply or a FUN or K10 result.
 */
package com.telbetix.gateway.extservice.a37;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.enterprise.event.Observes;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Most methods read getMicroserviceDefinition(), which stays null until init has run, so init must
 * be called before any other entry point.
 */
public class ExtA37PluginWrapper
		implements SPIIoTEventListener, Serializable, GtwMicroserviceInterface
{

	private static final long serialVersionUID = 1L;

	/**
	 * Read once at class load; loadMicroserviceDefinition looks in this folder under the user's
	 * home for "<CONFIG_NAME>.properties".
	 */
	public static final String CONFIG_BASEPLUGINSPROPS = System.getProperty("user.home") + "/etc/gtw-plugin-configuration/";

	/**
	 * Filled lazily by getConfiguration and kept null while the config service returns nothing, so
	 * later calls try again.
	 */
	private SezInterface configuration = null;
	protected GtwMicroserviceDef iotMicroservice;

	/**
	 * Static, so the event-rate count in fieldEventPerformed covers every wrapper instance; start
	 * holds the time of the first event in the current batch of 1000.
	 */
	private static long counter = 0;
	private static long start = 0;

	@Inject
	protected SPIIoTConnectorInterface plugin;

	@Inject
	protected PluginHttpDispatcher outputDispatcher;

	@Inject
	protected ConfigReader configReader;

	private RegistrationThread registrationThread;
	private A37EventQueueService queueService;

	protected GtwMicroserviceConfig config;
	/**
	 * Set by the config thread once the connector is initialized and cleared by stopWrapper;
	 * volatile because other threads read it in initialized().
	 */
	private volatile boolean alive = false;
	/**
	 * The config thread loops only while this field still points to that thread, so stopWrapper
	 * stops it by clearing the field; transient keeps the thread out of serialization.
	 */
	private transient volatile Thread configThread;
	/**
	 * Event TTL of 10800000 ms, which is 3 hours.
	 */
	private long A37_EVT_TTL = 10800000; // msec

	private GtwMicroserviceDef iotMicroserviceDef;

	/**
	 * Maps each pending correlation id to a one-slot queue that request() blocks on and invoke()
	 * fills. It is static so all instances share it, and concurrent so that putIfAbsent reserves
	 * an id atomically.
	 */
	private static Map<String, BlockingQueue<GtwMessage>> lockQueues = new ConcurrentHashMap<String, BlockingQueue<GtwMessage>>();

	private static final Logger LOGGER = LoggerFactory.getLogger(ExtA37PluginWrapper.class);

	@PostConstruct
	public void postCostruct() {
		if (lockQueues == null) {
			lockQueues = new HashMap<String, BlockingQueue<GtwMessage>>();
		}
	}

	@Override
	public boolean init(GtwMicroserviceDef iotMicroserviceDef) {

		registrationThread = new ExtRegistrationThreadImpl(outputDispatcher, LOGGER);

		// A UUID "X" becomes "A37-X". getConfig strips exactly this prefix again when it asks the
		// config service, so both places must use the same prefix.
		iotMicroserviceDef.setUuid("A37-" + iotMicroserviceDef.getUuid());

		// Each binding key gets the same prefix; for example "k1" becomes "A37-k1".
		LinkedList<String> newBindingKeys = new LinkedList<>();
		Iterator<String> iterator = iotMicroserviceDef.getBindingKeys().iterator();
		while (iterator.hasNext()) {
			newBindingKeys.add("A37-" + iterator.next());
		}

		iotMicroserviceDef.setBindingKeys(newBindingKeys);
		this.iotMicroserviceDef = iotMicroserviceDef;

		// Both URLs are read from otherValues, which loadMicroserviceDefinition fills with every
		// property its switch does not match by name.
		configReader.setConfigServiceURL(iotMicroserviceDef.getOtherValues().get("gtwMicroservice.config.URL"));
		outputDispatcher.setGatewayUrl(iotMicroserviceDef.getOtherValues().get("gtwMicroservice.gateway.URL"));

		logInfo("Register microservice " + getMicroserviceDefinition().getUuid());

		// Registration starts before the queue service and the wrapper, and it uses the renamed
		// definition.
		registrationThread.setMicroserviceDef(getMicroserviceDefinition());
		registrationThread.startRegistrationThread();

		queueService = new A37EventQueueService();
		queueService.init(this);

		// startWrapper returns as soon as it has launched the config thread, so init returns true
		// before the connector is initialized.
		startWrapper();

		return true;
	}

	public GtwMicroserviceDef getMicroserviceDefinition() {
		return this.iotMicroserviceDef;
	}

	/**
	 * Loads the definition in two steps: CONFIG_NAME comes from the classpath file
	 * microprofile-config.properties, and the properties are then read as UTF-8 from
	 * CONFIG_BASEPLUGINSPROPS + name + ".properties". For example, "abc" gives
	 * "<user.home>/etc/gtw-plugin-configuration/abc.properties". Because both loads happen before
	 * the definition is built, an IOException is logged and null is returned.
	 */
	public GtwMicroserviceDef loadMicroserviceDefinition() {

		GtwMicroserviceDef iotMicroserviceDef = null;
		InputStream propsIs = null;

		Properties props = new Properties();
		try {
			propsIs = this.getClass().getResourceAsStream("/microprofile-config.properties");
			props.load(propsIs);

			String configName = (String) props.getProperty("CONFIG_NAME");
			String propertiesFile = CONFIG_BASEPLUGINSPROPS + configName + ".properties";

			try (InputStream input = new FileInputStream(propertiesFile)) {
				// A fresh Properties object holds only the keys of the per-plugin file; the
				// classpath keys are dropped.
				props = new Properties();
				props.load(new InputStreamReader(input, Charset.forName("UTF-8")));
			}

			iotMicroserviceDef = new GtwMicroserviceDef();

			for (Map.Entry<Object, Object> e : props.entrySet()) {
				switch (e.getKey().toString()) {
				case "gtwMicroservice.UUID":
					iotMicroserviceDef.setUuid(e.getValue().toString());
					break;
				case "gtwMicroservice.URL":
					iotMicroserviceDef.setUrl(e.getValue().toString());
					break;
				case "gtwMicroservice.routingKey":
					iotMicroserviceDef.setRoutingKey(e.getValue().toString());
					break;
				// The flag is set only for the exact value "1"; any other value leaves the
				// definition's default unchanged.
				case "gtwMicroservice.A37":
					if (e.getValue().toString().equals("1")) {
						iotMicroserviceDef.setA37Plugin(true);
					}
					break;
				// The two binding-key slots are added in Properties iteration order, which is
				// hash-based and need not follow the file.
				case "gtwMicroservice.bindingKey1":
					String bindingKey = e.getValue().toString();
					if (bindingKey != null) {
						iotMicroserviceDef.getBindingKeys().add(bindingKey);
					}
					break;
				case "gtwMicroservice.bindingKey2":
					bindingKey = e.getValue().toString();
					if (bindingKey != null) {
						iotMicroserviceDef.getBindingKeys().add(bindingKey);
					}
					break;
				default:
					iotMicroserviceDef.getOtherValues().put(e.getKey().toString(), e.getValue().toString());
					break;
				}
			}

			iotMicroserviceDef.setExternal(true);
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

		return iotMicroserviceDef;

	}

	@Override
	public void invoke(GtwMessage input) throws InvokeException {

		String correlationId = null;

		correlationId = input.getCorrelationId();
		// The response path needs a non-empty correlation id and type RES or REF; every other
		// message is handled as a new incoming call.
		if (correlationId != null && correlationId.length() > 0
				&& (input.getMessageType() == MessageType.RES || input.getMessageType() == MessageType.REF)) {

			if (lockQueues.containsKey(correlationId)) {
				// The wait queue holds one message, so a second response for the same id is
				// refused and only logged.
				if (lockQueues.get(correlationId).offer(input)) {
					logInfo("Response offered to wait queue " + correlationId + " from " + input.getFrom());
				} else {
					logInfo("Cannot offer response to wait queue " + correlationId + " from " + input.getFrom());
				}
			} else {
				logInfo("No waiting queue for response message with correlationId " + correlationId + " from " + input.getFrom());
			}

			// A REF message still wakes the waiting request, which turns it into null. Its payload
			// holds the original message as JSON, and that message is decoded and handed to the
			// queue service to be sent again.
			if (input.getMessageType() == MessageType.REF) {
				// undelivered message
				Gson gson = new Gson();
				GtwMessage undeliveredMsg = gson.fromJson(input.getPayload().getValue(), GtwMessage.class);
				manageUndeliveredMessage(undeliveredMsg);
			}

		} else {

			GtwMessage response = null;
			// A REF message without a correlation id is only requeued, and response stays null.
			if (input.getMessageType() == MessageType.REF) {
				// message could not be delivered
				Gson gson = new Gson();
				GtwMessage undeliveredMsg = gson.fromJson(input.getPayload().getValue(), GtwMessage.class);
				manageUndeliveredMessage(undeliveredMsg);

			} else if (input.getPayload() != null && input.getPayload().getType() == PayloadType.PNG) {
				response = buildPingResponse(input);
			} else {
				response = manageInvokeRequest(input);
			}
			// sendResponse decides whether a reply is sent at all; see its condition.
			sendResponse(input, response);
		}
	}

	/**
	 * Fills in any missing routing key (from the definition), timestamp (now) and TTL (30000 ms =
	 * 30 s), then dispatches. It returns false when the definition is not ready or the dispatcher
	 * throws IOException, and callers such as fieldEventPerformed handle the failure themselves.
	 */
	public boolean sendMessage(GtwMessage msg) {
		boolean result = false;
		if (getMicroserviceDefinition().isReady()) {

			if (msg.getRoutingKey() == null) {
				msg.setRoutingKey(getMicroserviceDefinition().getRoutingKey());
			}

			if (msg.getTimestamp() == null) {
				msg.setTimestamp(Long.valueOf(System.currentTimeMillis()));
			}

			if (msg.getTTL() == null) {
				msg.setTTL(Long.valueOf(30000));
			}

			String logMsg = "Sending message from " + msg.getFrom() + " with routing path " + msg.getRoutingKey();
			if (msg.getCorrelationId() != null) {
				logMsg += " with cId " + msg.getCorrelationId();
			}

			logInfo(logMsg);

			try {
				outputDispatcher.sendMessage(msg);
				result = true;
			} catch (IOException e) {
				result = false;
			}

		} else {
			System.out.println("External microservice not ready. Cannot send message");

		}

		return result;
	}

	@Override
	public GtwMessage request(GtwMessage input, long timeout) {
		logInfo("Request received by " + getMicroserviceDefinition().getUuid());
		GtwMessage response = null;

		// The correlation id is the current time in milliseconds as a decimal string, counted up
		// while that id is still held by another waiting request.
		long idMillis = System.currentTimeMillis();
		String correlationId = Long.toString(idMillis);
		input.setMessageType(MessageType.REQ);

		// A capacity of one holds the single reply expected for this correlation id.
		BlockingQueue<GtwMessage> lockQueue = new ArrayBlockingQueue<GtwMessage>(1);
		// putIfAbsent reserves the id atomically; if "1000" is already held, the loop tries "1001"
		// and then higher values until one is free.
		while (lockQueues.putIfAbsent(correlationId, lockQueue) != null) {
			correlationId = Long.toString(++idMillis);
		}
		input.setCorrelationId(correlationId);

		// When sending fails, the reservation is released and null is returned at once, with no
		// waiting.
		if (!sendMessage(input)) {
			lockQueues.remove(correlationId);
			return null;
		}
		try {
			// poll returns null when no reply arrives within timeout milliseconds.
			response = (GtwMessage) lockQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			logError(e);
			lockQueues.remove(correlationId);
		}

		// The id is removed on every path after sending, so a reply that comes late finds no queue
		// and invoke only logs it.
		lockQueues.remove(correlationId);

		// A REF reply means delivery failed, so the caller gets null, the same as on a timeout.
		if (response != null && response.getMessageType() == MessageType.REF) {
			// delivery error
			response = null;
		}

		return response;
	}

	public GtwMessage request(GtwMessage input) {
		// The default timeout is 120000 ms, which is 2 minutes.
		return request(input, 120000);
	}

	@Override
	public boolean pingService(String destination) {

		boolean result = false;

		GtwMessage pngMessage = new GtwMessage();
		pngMessage.setFrom(getMicroserviceDefinition().getUuid());
		pngMessage.setRoutingKey(destination + ".in");
		pngMessage.setPayload(new PayloadObject(PayloadType.PNG, ""));

		GtwMessage pngResponse = request(pngMessage);

		if (pngResponse != null && pngResponse.getPayload().getValue().equalsIgnoreCase("1")) {
			logInfo("Service " + destination + " successful pinged");
			result = true;
		} else {
			logInfo("Service " + destination + " not pinged");
		}

		return result;

	}

	public void sendResponse(GtwMessage input, GtwMessage response) {

		// A reply is sent only when the response is REF or the input is a REQ that carries a
		// correlation id. It is routed back to "<input sender>.in" as RES (REF stays REF) and
		// carries the input's correlation id.
		if ((response != null && response.getMessageType() == MessageType.REF) || (input.getCorrelationId() != null && input.getMessageType() == MessageType.REQ)) {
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
		LOGGER.debug(message);
	}

	public void logWarning(String message) {
		LOGGER.warn(message);
	}

	public void logInfo(String message) {
		LOGGER.info(message);
	}

	public void logError(String message) {
		LOGGER.error(message);
	}

	/**
	 * Logs an empty message together with the exception's stack trace.
	 */
	public void logError(Throwable exception) {
		LOGGER.error("", exception);
	}

	/**
	 * The CDI container delivers observed SPIIoTEvent instances here, and this overload forwards
	 * them to the interface method the connector calls directly.
	 */
	public String fieldEventPerformed(@Observes SPIIoTEvent aEvent) {
		return fieldEventPerformed((SPIIoTEventInterface) aEvent);
	}

	@Override
	public String fieldEventPerformed(SPIIoTEventInterface aEvent) {

		// A counter of zero marks the start of a new batch of 1000 events used for the rate log.
		if (counter == 0) {
			start = System.currentTimeMillis();
		}

		String values = "";
		int c = 0;

		// Builds a text such as "Values: a = 1; b = 2" from the event's data table for the log.
		for (Map.Entry<String, String> entry : aEvent.getDataTable().entrySet()) {
			if (c == 0) {
				values = "Values: " + entry.getKey() + " = " + entry.getValue();

			} else {
				values = values.trim() + "; " + entry.getKey() + " = " + entry.getValue();
			}
			c++;
		}

		Marker a37evtMarker = MarkerFactory.getMarker("-EVT");
		LOGGER.info(a37evtMarker, "A37 event received by " + getMicroserviceDefinition().getUuid() + " A37 Wrapper " + values);

		GtwMessage iotMessage = new GtwMessage();
		iotMessage.setFrom(aEvent.getSourceSubId());

		PayloadObject payload = new PayloadObject();
		payload.setType(PayloadType.EVT);

		Gson gson = new Gson();
		// The whole event is serialized with Gson and sent as the EVT payload.
		String json = gson.toJson(aEvent);

		payload.setValue(json);
		iotMessage.setPayload(payload);
		iotMessage.setTTL(A37_EVT_TTL);
		// Events are routed to "<uuid>.a37", for example "A37-X.a37".
		iotMessage.setRoutingKey(getMicroserviceDefinition().getUuid() + ".a37");

		counter++;
		// Every 1000 events the rate is logged; 1000 events in 4 s gives 1000 / 4.0 = 250 events
		// per second.
		if (counter == 1000) {
			long stop = System.currentTimeMillis();
			double seconds = (stop - start) / 1000.0;
			LOGGER.info(a37evtMarker, "A37 evt ratio for " + getMicroserviceDefinition().getUuid() + ": " + 1000 / seconds);
			counter = 0;
		}

		// When the event cannot be sent (not ready or an IOException), it is stored in the queue
		// service so that it is not lost.
		boolean messageSent = sendMessage(iotMessage);
		if (!messageSent) {
			LOGGER.info(a37evtMarker, getMicroserviceDefinition().getUuid() + " Queue unsent event");
			queueService.saveMessage(iotMessage);
		}

		return "";
	}

	@Override
	public void manageUndeliveredMessage(GtwMessage undeliveredMessage) {
		System.out.println("Requeue undelivered event");
		queueService.saveMessage(undeliveredMessage);
	}

	@Override
	public GtwMessage manageInvokeRequest(GtwMessage input) throws InvokeException {

		GtwMessage response = null;

		// FUN and K10 payloads have handlers; any other type is answered with an empty GtwMessage.
		switch (input.getPayload().getType()) {

		case FUN:
			response = manageFunRequest(input);
			break;

		case K10:
			response = manageK10Request(input);
			break;

		default:
			response = new GtwMessage();
		}

		return response;

	}

	/**
	 * Builds a synthetic event for the first sub in the connector's list, using each conf row's
	 * "Name" and "DftVal" ("*BLANKS" becomes ""), and passes it through the normal event path.
	 */
	public void simulateFire() {

		SubInterface sub = (SubInterface) plugin.getSubList().get(0);
		if (sub != null) {
			ArrayList<Hashtable<String, String>> confTable = sub.getConf().getConfTable();

			SPIIoTEvent evtField = new SPIIoTEvent(sub.getId());

			Iterator<Hashtable<String, String>> confTableIterator = confTable.iterator();
			while (confTableIterator.hasNext()) {
				Hashtable<String, String> varRow = confTableIterator.next();
				String varName = varRow.get("Name");
				String varValue = varRow.get("DftVal");

				if (varValue.equalsIgnoreCase("*BLANKS")) {
					varValue = "";
				}

				evtField.setData(varName, varValue);
			}

			fieldEventPerformed(evtField);
		}
	}

	/**
	 * Parses the payload JSON as a K10Request, turns its data map into connector input, invokes
	 * the connector and returns the reply map as a MAP payload. If the payload is empty or the
	 * connector returns null, the map is null and Gson writes the text "null".
	 */
	private GtwMessage manageK10Request(GtwMessage input) throws InvokeException {
		GtwMessage response = new GtwMessage();

		IoTConnectorInput connInput = null;
		String jsonK10Data = input.getPayload().getValue();

		if (jsonK10Data != null && jsonK10Data.length() > 0) {
			Type typeOfHashMap = new TypeToken<com.telbetix.gateway.models.constructors.K10Request>() {
			}.getType();
			K10Request k10Data = (K10Request) new Gson().fromJson(jsonK10Data, typeOfHashMap);
			connInput = createConnectorInput(k10Data.getData());
		}

		IoTConnectorResponse connOutput = null;
		if (connInput != null) {
			String inputValues = "";
			int c = 0;

			for (Map.Entry<String, String> entry : connInput.getPropertyTable().entrySet()) {
				if (c == 0) {
					inputValues = "Response Input Key: " + entry.getKey() + " = " + entry.getValue();

				} else {
					inputValues = inputValues.trim() + "; " + entry.getKey() + " = " + entry.getValue();
				}
				c++;
			}

			Marker a37k10Marker = MarkerFactory.getMarker("-K10");
			LOGGER.info(a37k10Marker, "Invocation K10 - " + inputValues);

			connOutput = plugin.invoke(connInput);
		}

		Map<String, String> connResponse = null;
		if (connOutput != null) {
			connResponse = manageConnectorResponse(connOutput);
		}

		PayloadObject responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(connResponse));
		response.setPayload(responsePayload);

		return response;

	}

	private GtwMessage manageFunRequest(GtwMessage input) throws InvokeException {

		GtwMessage response = new GtwMessage();

		switch (input.getPayload().getValue()) {
		case "PLUGIN.CONFIG":
			PayloadObject responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(getConfig()));
			response.setPayload(responsePayload);
			break;
		}

		return response;
	}

	/**
	 * The sub id is the wrapper's UUID, and every entry of the map is copied as connector data.
	 */
	private IoTConnectorInput createConnectorInput(Map<String, String> map) {

		IoTConnectorInput connInput = new IoTConnectorInput();
		connInput.setSubId(getMicroserviceDefinition().getUuid());

		Iterator<String> keyIterator = map.keySet().iterator();
		String key = null;
		String value = null;

		while (keyIterator.hasNext()) {
			key = keyIterator.next();
			value = map.get(key);
			connInput.addData(key, value);
		}

		return connInput;

	}

	private Map<String, String> manageConnectorResponse(IoTConnectorResponse connResponse) {

		// Hashtable accepts no null keys or values, so each key the connector reports must map to
		// a non-null string.
		Map<String, String> responseMap = new Hashtable<>();

		Enumeration<String> keys = connResponse.getKeys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = connResponse.getData(key);
			responseMap.put(key, value);
		}

		return responseMap;
	}

	/**
	 * Shuts down in order: the queue service, then the config thread and connector through
	 * stopWrapper, then registration and unregistering with the gateway. An IOException at the end
	 * is ignored.
	 */
	@Override
	public void destroy() {
		queueService.stopService();
		stopWrapper();
		logInfo("Unregister microservice " + getMicroserviceDefinition().getUuid());
		try {
			registrationThread.stopRegistrationThread();
			outputDispatcher.unregisterMicroservice(getMicroserviceDefinition());
		} catch (IOException e) {

		}
	}

	protected GtwMessage buildPingResponse(GtwMessage input) {

		GtwMessage response = new GtwMessage();
		response.setFrom(getMicroserviceDefinition().getUuid());

		PayloadObject payload = new PayloadObject();
		payload.setType(PayloadType.PNG);
		// This starting value of "1" is always replaced below by the connector's ping result.
		payload.setValue("1");
		response.setPayload(payload);
		response.setMessageType(MessageType.RES);
		response.setCorrelationId(input.getCorrelationId());

		if (plugin.ping()) {
			response.getPayload().setValue("1");
		} else {
			response.getPayload().setValue("0");
		}

		return response;
	}

	public void startWrapper() {

		logInfo("Starting A37 wrapper for section " + getMicroserviceDefinition().getUuid());

		if (plugin != null) {

			// The config thread polls until a configuration is available, then builds the
			// connector conf from its key/value pairs and subs, initializes the connector and
			// subscribes this wrapper.
			Runnable confThread = new Runnable() {
				public void run() {

					// Poll every 5 seconds until the configuration is available or the wrapper stops
					while (configThread == Thread.currentThread()) {
						// Each pass calls getConfiguration, which asks the config service again
						// for as long as no configuration has been returned.
						SezInterface configuration = getConfiguration();
						if (configuration != null) {
							IoTConnectorConf connectorConf = new IoTConnectorConf();
							for (String key : getConfiguration().getConf().getKeys()) {
								connectorConf.addData(key, getConfiguration().getConf().getValue(key));
							}

							Iterator<String> subTableIterator = getConfiguration().getSubTable().keySet().iterator();
							while (subTableIterator.hasNext()) {
								connectorConf.addSub((SubInterface) getConfiguration().getSubTable().get(subTableIterator.next()));
							}

							// The connector is initialized before the listener is added, and alive
							// is set only after both steps.
							getPlugin().init(getConfiguration(), connectorConf);
							getPlugin().addEventListener(ExtA37PluginWrapper.this);

							alive = true;
							break;
						}
						try {
							synchronized (this) {
								// Nothing notifies this monitor, so the wait acts as a 5 s sleep.
								// An interrupt is logged, and the loop ends once stopWrapper has cleared configThread.
								wait(5000);
							}

						} catch (InterruptedException e) {
							logError(e);
						}
					}
				}
			};

			// The field must be set before start(), because the loop runs only while the field
			// equals the running thread; set too late, the loop could exit at once.
			configThread = new Thread(confThread);
			configThread.start();

		} else {
			// Without an injected connector no config thread is started and the wrapper stays not
			// alive.
			logInfo("A37 plugin external instance not connected");
			alive = false;
		}
	}

	public void stopWrapper() {

		logInfo("Stopping A37 wrapper for section " + getMicroserviceDefinition().getUuid());

		// Clearing the field makes the thread's loop condition false, interrupt wakes it from its
		// 5 s wait, and join waits until it has ended.
		Thread thread = configThread;
		configThread = null;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				// Restores the caller's interrupt flag when the join itself is interrupted.
				Thread.currentThread().interrupt();
			}
		}

		if (plugin != null) {
			plugin.unplug();
		}

		alive = false;

	}

	/**
	 * Returns true only when the connector has been initialized and also answers a ping.
	 */
	public boolean initialized() {
		boolean result = false;

		if (alive) {
			result = plugin.ping();
		}

		return result;
	}

	/**
	 * Builds the configuration on first use and caches it; a null result is not cached, so the
	 * next call tries again.
	 */
	public SezInterface getConfiguration() {
		if (configuration == null) {
			configuration = readConfiguration();
		}
		return configuration;
	}

	/**
	 * Converts the gateway config model (Sez with its conf table and Subs) into the Iotspi types
	 * the connector takes. It returns null while no config is available.
	 */
	private SezInterface readConfiguration() {

		logInfo("Read configuration for section " + getMicroserviceDefinition().getUuid());

		IotspiSezImpl iotspiSez = null;

		GtwMicroserviceConfig config = getConfig();
		if (config != null) {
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

			IotspiSezConfImpl iotspiSezConf = new IotspiSezConfImpl();

			Iterator<String> sezConfIterator = sez.getConf().getPropertyTable().keySet().iterator();
			while (sezConfIterator.hasNext()) {
				String key = (String) sezConfIterator.next();
				String value = (String) sez.getConf().getPropertyTable().get(key);

				iotspiSezConf.addValue(key, value);
			}

			iotspiSez.setConf(iotspiSezConf);

			// Each sub is rebuilt with its id, name, message conf table and conf table, under the
			// same key it had in the Sez table.
			Iterator<String> subIterator = sez.getSubTable().keySet().iterator();
			while (subIterator.hasNext()) {
				String subKey = (String) subIterator.next();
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
	 * Strips the "A37-" prefix, so "A37-X" is queried as "X" with type A37. Only a non-null result
	 * is cached.
	 */
	private GtwMicroserviceConfig getConfig() {
		if (config == null) {
			config = configReader.getConfig(ConfigType.A37, getMicroserviceDefinition().getUuid().substring("A37-".length()));
		}
		return config;
	}

	public SPIIoTConnectorInterface getPlugin() {
		return plugin;
	}

}
