/*
 * Bridges the gateway's messaging microservice and an A38 connector plugin in both directions.
 * Events the plugin raises arrive in fieldEventPerformed and leave as EVT gateway messages, which
 * go to the queue service when sending fails. Invoke requests from the gateway are dispatched by
 * payload type, and K11 requests are turned into connector input for plugin.invoke. init prefixes
 * the identity with A38-, starts the queue service and launches A38StartAsyncWrapper, which later
 * loads the configuration, initialises the plugin and sets alive. Configuration is fetched on
 * first use and cached in config and configuration.
 */
package com.telbetix.gateway.service.a38.plugin;

import Telbetix.smeui.wscspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorInput;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorResponse;
import Telbetix.smeui.wscspi.interaction.interfaces.SPIWsCConnectorInterface;
import Telbetix.smeui.wscspi.interaction.interfaces.SPIWsCEventInterface;
import Telbetix.smeui.wscspi.interaction.interfaces.SPIWsCEventListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.config.ConfigReaderInterface;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.config.Sez;
import com.telbetix.gateway.models.config.Sub;
import com.telbetix.gateway.models.config.SubConf;
import com.telbetix.gateway.models.config.SubMessage;
import com.telbetix.gateway.models.config.SubMethod;
import com.telbetix.gateway.models.constructors.K11Request;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.InvokeException;
import com.telbetix.gateway.models.wscspi.WscspiSezConfImpl;
import com.telbetix.gateway.models.wscspi.WscspiSezImpl;
import com.telbetix.gateway.models.wscspi.WscspiSubConfImpl;
import com.telbetix.gateway.models.wscspi.WscspiSubImpl;
import com.telbetix.gateway.models.wscspi.WscspiSubMessageImpl;
import com.telbetix.gateway.models.wscspi.WscspiSubMetImpl;
import com.telbetix.gateway.service.a38.plugin.utils.A38GtwMessageUtils;
import com.telbetix.gateway.service.a38.queue.A38EventQueueService;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.enterprise.util.AnnotationLiteral;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class A38PluginWrapper extends MicroserviceImpl
		implements SPIWsCEventListener, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Plugin-facing configuration built once by readConfiguration; stays null until
	 * getConfiguration is first called.
	 */
	private SezInterface configuration = null;

	protected GtwMicroserviceDef gtwMicroservice;

	/**
	 * Set by init from the microservice definition, but selectPlugin runs at construction and
	 * reads it before init has run.
	 */
	private boolean externalPlugin = false;

	/**
	 * All connector beans whatever their qualifier; selectPlugin narrows this to one.
	 */
	@Inject
	@Any
	protected Instance<SPIWsCConnectorInterface> injectedPlugins;
	
	@Inject
	private A38EventQueueService queueService;
	
	@Inject
	private ConfigReaderInterface configReader;
	
	@EJB
	private A38StartAsyncWrapper startAsyncWrapper;

	/**
	 * Chosen in selectPlugin; A38StartAsyncWrapper reads this field directly to initialise the
	 * plugin and register this wrapper as its event listener.
	 */
	protected SPIWsCConnectorInterface plugin;

	/**
	 * Raw A38 configuration, cached by getConfig after the first lookup.
	 */
	protected GtwMicroserviceConfig config;

	/**
	 * Set true by A38StartAsyncWrapper once the plugin is initialised, and false by stopWrapper or
	 * when no plugin is present; initialized() depends on it.
	 */
	private boolean alive = false;

	/**
	 * Fixed TTL applied to every outgoing event message.
	 */
	private long A38_EVT_TTL = 10800000L;

	private static final Logger LOGGER = LoggerFactory.getLogger(A38PluginWrapper.class);

	@PostConstruct
	public void selectPlugin() {
		if (!externalPlugin) {
			Annotation qualifier;
			qualifier = new AnnotationLiteral<A38Plugin>() {

				private static final long serialVersionUID = 1L;
			};
			Instance<SPIWsCConnectorInterface> instance = injectedPlugins
					.select(qualifier);
			if (!instance.isUnsatisfied()) {
				plugin = instance.get();
			} else {
				qualifier = new AnnotationLiteral<Default>() {
					private static final long serialVersionUID = 1L;};
				instance = injectedPlugins.select(qualifier);
				plugin = instance.get();
			}
		}
	}

	@Override
	public String fieldEventPerformed(SPIWsCEventInterface event) {
		Marker a38evtMarker=MarkerFactory.getMarker("-EVT");
		LOGGER.info(a38evtMarker,"A38 event received by " + getMicroserviceDefinition().getUuid() + " A38 Wrapper");
		
		GtwMessage gtwMessage = new GtwMessage();
		// The event's source sub id becomes the sender, and Gson serialises the whole event as the
		// payload value.
		gtwMessage.setFrom(event.getSourceSubId());
		PayloadObject payload = new PayloadObject();
		payload.setType(PayloadType.EVT);
		payload.setValue(new Gson().toJson(event));
		gtwMessage.setPayload(payload);
		gtwMessage.setTTL(A38_EVT_TTL);
		// Routing key is the prefixed uuid plus .a38, so uuid A38-X routes as A38-X.a38.
		gtwMessage.setRoutingKey(getMicroserviceDefinition().getUuid() + ".a38");
		boolean messageSent=sendMessage(gtwMessage);
		// An unsent event is not dropped but saved to the queue service.
		if(!messageSent) {
			LOGGER.info(a38evtMarker,"Queue unsent event");
			queueService.saveMessage(gtwMessage); 
		}
			
		// The listener's return value carries no data; callers always get an empty string.
		return "";
	}

	@Override
	public void manageUndeliveredMessage(GtwMessage undeliveredMessage) {
		LOGGER.info("Requeue undelivered event");
		queueService.saveMessage(undeliveredMessage); 
	}
	
	@Override
	public GtwMessage manageInvokeRequest(GtwMessage input) throws InvokeException {
		GtwMessage response = null;
		// Only FUN and K11 payloads do work; any other type gets an empty GtwMessage back.
		switch (input.getPayload().getType()) {
		case FUN:
			response = manageFunRequest(input);
			break;
		case K11:
			response = manageK11Request(input);
			break;
		default:
			response = new GtwMessage();
			break;

		}
		return response;
	}

	private GtwMessage manageK11Request(GtwMessage msgInput)
			throws InvokeException {

		SPIWsCConnectorResponse pluginResponse;
		// Null when the K11 payload is empty, and that null is passed to
		// buildMessageFromPluginResponse as it is.
		pluginResponse = invokeA38Plugin(msgInput);

		GtwMessage msgOutput = A38GtwMessageUtils
				.buildMessageFromPluginResponse(pluginResponse);
		return msgOutput;
	}

	private SPIWsCConnectorResponse invokeA38Plugin(
			GtwMessage input) {
		SPIWsCConnectorInput connInput = null;
		String k11AsJson = input.getPayload().getValue();
		K11Request k11 = null;

		// A null or empty payload leaves connInput null, so the plugin is not invoked and null is
		// returned.
		if (k11AsJson != null && k11AsJson.length() > 0) {
			Type typeOfK11 = new TypeToken<K11Request>() {
			}.getType();
			k11 = (K11Request) new Gson().fromJson(k11AsJson, typeOfK11);
			connInput = createConnectorInput(k11.getData());
		}
		SPIWsCConnectorResponse connOutput = null;
		if (connInput != null) {
			// Builds a one-line log of the input, e.g. entries a=1 and b=2 give "Response Input
			// Key: a = 1; b = 2", in the property table's iteration order.
			String inputValues = "";
			int c = 0;
			for (Map.Entry<String, String> entry : connInput
					.getPropertyTable().entrySet()) {
				if (c == 0)
					inputValues = "Response Input Key: " + entry.getKey()
							+ " = " + entry.getValue();
				else
					inputValues += "; " + entry.getKey() + " = "
							+ entry.getValue();
				c++;
			}
			Marker a38k11Marker=MarkerFactory.getMarker("-K11");
			LOGGER.info(a38k11Marker,"Invocation K11 - " + inputValues);
			// The K11 method name picks what the plugin runs, and the connector input carries the
			// data map.
			connOutput = plugin.invoke(k11.getMethod(), connInput);
		}
		return connOutput;
	}

	private GtwMessage manageFunRequest(GtwMessage input)
			throws InvokeException {
		GtwMessage response = new GtwMessage();
		String value = input.getPayload().getValue();
		// Only the PLUGIN.CONFIG command, matched case-insensitively, is answered, with the raw
		// configuration as JSON text; any other value yields a message with no payload set.
		if ("PLUGIN.CONFIG".equalsIgnoreCase(value)) {
			PayloadObject responsePayload = new PayloadObject(PayloadType.TXT,
					new Gson().toJson(getConfig()));
			response.setPayload(responsePayload);
		}
		return response;
	}

	/**
	 * Builds plugin input from json parameters
	 * 
	 * @param map map with parameters
	 * @return the plugin input object, built from map
	 */
	private SPIWsCConnectorInput createConnectorInput(
			Map<String, String> map) {
		SPIWsCConnectorInput connInput = new SPIWsCConnectorInput();
		// Tags the input with this wrapper's uuid, which carries the A38- prefix once init has
		// run.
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

	@Override
	public boolean init(GtwMicroserviceDef microserviceDef) {
		// prefix the microservice uuid with A38-
		microserviceDef.setUuid("A38-" + microserviceDef.getUuid());
		// prefix the binding keys with A38-
		LinkedList<String> newBindingKeys = new LinkedList<String>();
		// Each binding key is rewritten, e.g. keys a and b become A38-a and A38-b, before
		// super.init receives the definition.
		Iterator<String> iterator = microserviceDef.getBindingKeys().iterator();
		while (iterator.hasNext()) {
			newBindingKeys.add("A38-" + iterator.next());
		}
		microserviceDef.setBindingKeys(newBindingKeys);

		super.init(microserviceDef);

		queueService.init(this);

		externalPlugin = getMicroserviceDefinition().isExternal();
	    	    
		// Returns at once; the plugin start, including its wait for the definition to become
		// ready, runs on another thread, so the true returned here does not mean the plugin is up.
		startAsyncWrapper.startWrapper(this);
	    
		return true; 

	}

	@Override
	public void destroy() {
		// Stops the queue first, then unplugs the plugin and clears alive, and only then lets the
		// base class shut down.
		queueService.stopService();
		stopWrapper();
		super.destroy();

	}

	public void stopWrapper() {
		logInfo("Stopping A38 wrapper for section "
				+ getMicroserviceDefinition().getUuid());

		// Needs a non-null plugin; the bootstrap calls destroy only after initialized() has
		// succeeded, and that requires a started plugin.
		plugin.unplug();
		alive = false;
	}

	@Override
	public boolean initialized() {
		boolean result = false;
		if (alive) {
			// Being alive is not enough; the plugin must also answer ping for the wrapper to count
			// as initialized.
			result = plugin.ping();
		} 

		return result;
	}

	@Override
	public SezInterface getConfiguration() {

		// The first call builds and caches the configuration; later calls return that same object.
		if (configuration == null) {
			configuration = readConfiguration();

		}
		return configuration;
	}

	private SezInterface readConfiguration() {
		// create the configuration sez object
		logInfo("Read configuration for section "
				+ getMicroserviceDefinition().getUuid());
		Sez sez = getConfig().getSez();
		WscspiSezImpl wscspiSez = new WscspiSezImpl();
		wscspiSez.setId(sez.getId());
		wscspiSez.setName(sez.getName());
		wscspiSez.setPgm(sez.getPgm());
		wscspiSez.setTogg(sez.getTOgg());
		wscspiSez.setPluginClass(sez.getPluginClass());
		wscspiSez.setType(sez.getType());
		wscspiSez.setUUID(getMicroserviceDefinition().getUuid());
		wscspiSez.setLogger(LOGGER);
		// Logging is on only for the exact, case-sensitive value Yes; any other value turns it
		// off.
		if (getConfig().getSez().getLog().equals("Yes")) {
			wscspiSez.setLog(true);
		} else {
			wscspiSez.setLog(false);
		}
		wscspiSez.setHttpAuthMode(sez.getHttpAuth());
		wscspiSez.setHttpMode(sez.getHttpMode());
		wscspiSez.setTimeout(sez.getTimeout());
		// Splits at the first colon, so user:pa:ss gives user "user" and password "pa:ss"; with no
		// colon the whole string is the user and no password is set.
		int pos = sez.getHttpUsPw().indexOf(":");
		if (pos == -1) {
			wscspiSez.setHttpAuthUser(sez.getHttpUsPw());
		} else {
			wscspiSez.setHttpAuthUser(sez.getHttpUsPw().substring(0, pos));
			wscspiSez
					.setHttpAuthPassword(sez.getHttpUsPw().substring(pos + 1));
		}
		wscspiSez.setUrl(sez.getUrl());
		WscspiSezConfImpl wscspiSezConf = new WscspiSezConfImpl();

		// Section-level settings are copied key by key into the plugin's conf object.
		Iterator<String> sezConfIterator = sez.getConf().getPropertyTable()
				.keySet().iterator();
		while (sezConfIterator.hasNext()) {
			String key = sezConfIterator.next();
			String value = sez.getConf().getPropertyTable().get(key);
			wscspiSezConf.addValue(key, value);
		}
		wscspiSez.setConf(wscspiSezConf);
		// Each sub keeps its key, and its message, conf and method tables are copied row by row
		// into LinkedHashMap rows that keep the order in which each Hashtable row was iterated.
		Iterator<String> subIterator = sez.getSubTable().keySet().iterator();
		while (subIterator.hasNext()) {
			String subKey = subIterator.next();
			Sub sub = sez.getSubTable().get(subKey);
			WscspiSubImpl wscspiSub = new WscspiSubImpl();
			wscspiSub.setId(sub.getId());
			wscspiSub.setName(sub.getName());

			SubMessage message = sub.getMessage();
			WscspiSubMessageImpl wscspiMessage = new WscspiSubMessageImpl();
			Iterator<Hashtable<String, String>> messageIterator = message
					.getConfTable().iterator();
			while (messageIterator.hasNext()) {
				Hashtable<String, String> messageRow = messageIterator.next();
				LinkedHashMap<String, String> wscspiMessageRow = new LinkedHashMap<String, String>();
				for (String key : messageRow.keySet()) {
					wscspiMessageRow.put(key, messageRow.get(key));
				}
				wscspiMessage.getConfTable().add(wscspiMessageRow);
			}
			wscspiSub.setMessage(wscspiMessage);
			SubConf subConf = sub.getConf();
			WscspiSubConfImpl wscspiSubConf = new WscspiSubConfImpl();
			Iterator<Hashtable<String, String>> subConfIterator = subConf
					.getConfTable().iterator();
			while (subConfIterator.hasNext()) {
				Hashtable<String, String> confRow = subConfIterator.next();
				LinkedHashMap<String, String> wscspiConfRow = new LinkedHashMap<String, String>();
				for (String key : confRow.keySet()) {
					wscspiConfRow.put(key, confRow.get(key));
				}
				wscspiSubConf.getConfTable().add(wscspiConfRow);
			}
			wscspiSub.setConf(wscspiSubConf);
			SubMethod subMethod = sub.getMethod();
			WscspiSubMetImpl wscspiSubMet = new WscspiSubMetImpl();
			Iterator<Hashtable<String, String>> subMetIterator = subMethod
					.getMetTable().iterator();
			while (subMetIterator.hasNext()) {
				Hashtable<String, String> metRow = subMetIterator.next();
				LinkedHashMap<String, String> wscspiMetRow = new LinkedHashMap<String, String>();
				for (String key : metRow.keySet()) {
					wscspiMetRow.put(key, metRow.get(key));
				}
				wscspiSubMet.getMetTable().add(wscspiMetRow);
			}
			wscspiSub.setMet(wscspiSubMet);
			wscspiSez.getSubTable().put(subKey, wscspiSub);
		}	
		return wscspiSez;
	}

	private GtwMicroserviceConfig getConfig() {
		if (config == null) {
			// The lookup drops the A38- prefix that init added, so uuid A38-X reads the A38 config
			// for X.
			config = configReader.getConfig(ConfigType.A38, getMicroserviceDefinition().getUuid().substring("A38-".length()));
		}
		return config;
	}
	/**
	 * Called by A38StartAsyncWrapper once the plugin start has succeeded or has found no plugin.
	 */
	public void setAlive(boolean alive) {
		this.alive = alive;
		
	}

	public boolean isAlive() {
		return alive;
	}

	@Override
	public Logger getLogger() {
	    return LOGGER;	
	}

}
