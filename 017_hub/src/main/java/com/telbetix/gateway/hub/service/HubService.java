/*
 * Runs the hub service: it keeps a registry of microservices, answers control requests about them,
 * and builds statistics and status tables. init registers this hub and starts the statistics and
 * ping threads; destroy stops them, shuts down plugins and clears the registry, in that order.
 * Requests enter through manageInvokeRequest, are routed by payload type, and return a GtwMessage.
 * Its payload is either plain text or JSON produced from TelbetixTable objects. Local counters,
 * kept in instance fields, are combined with counters read over HTTP from the dispatcher and
 * listener services. The statistics thread, the FUN request handlers and clearStatisticsMap all
 * work on the same counters.
 */
package com.telbetix.gateway.hub.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.commons.queue.HttpQueueInterface;
import com.telbetix.gateway.commons.queue.QueueManager;
import com.telbetix.gateway.commons.statistics.StatisticBean;
import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.gateway.commons.version.ProjectVersionHelper;
import com.telbetix.gateway.hub.manager.MicroserviceManager;
import com.telbetix.gateway.hub.manager.MicroserviceRegistration;
import com.telbetix.gateway.hub.manager.PingMicroservicesThread;
import com.telbetix.gateway.hub.manager.StatisticsMicroservicesThread;
import com.telbetix.gateway.hub.messageDispatcher.MessageHttpDispatcher;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.rabbitmq.RabbitMQJsonQueue;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Cell;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.Row;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.microprofile.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends MicroserviceImpl, which supplies the microservice definition, logging helpers and the
 * request() call used for the timestamp and session-code lookups. Most collaborators are injected,
 * so the class needs a container that fills them before init is called.
 */
public class HubService extends MicroserviceImpl {
	
	@Inject
	QueueManager queueManager;
	
	@Inject
	StatisticsMicroservicesThread statistics;
	
	@Inject
	PingMicroservicesThread ping;
	
	@Inject
	MicroserviceManager microserviceManager;
	
	@Inject
	ProjectVersionHelper projectVersion;
	
	@Inject
	private DataTransformer transformer;
	
	/**
	 * Counts incoming events since the last clearIncomingEvent. It lives only in this instance's
	 * memory and goes into the IN column of the live statistics row.
	 */
	private long incomingEvent = 0;
	
	/**
	 * Counts error events since the last clearErrorEvent. It feeds the ERR column of the live
	 * statistics row.
	 */
	private long errorEvent = 0;

	/**
	 * Holds the highest ready plus unacknowledged total seen by setQueueCount since the last
	 * clearQueueCount. It is a peak value, not the current queue length.
	 */
	private long queueCount = 0;
	
	/**
	 * Maps a timestamp string to the saved counters for that moment. It is created in init, so the
	 * statistics methods can only be used after init has run. getStatistics turns it into rows.
	 */
	private Map<String, StatisticBean> mapStatistics;
	
	/**
	 * Caches the timestamp shown in the live statistics row. getNewTime replaces it, and getTime
	 * creates it the first time it is needed.
	 */
	private Timestamp time;
	
	@Inject
	HttpQueueInterface httpQueue;
	
    @Inject
    Config config;
    
	@Inject
	private MessageHttpDispatcher messageDispatcher;
	
	@Inject
	CheckFileProperties checkFileProperties;
	
	/**
	 * Points to the file in the working directory that lists plugin lines, one per line.
	 * closePlugins reads this file first and writes the same lines back at the end.
	 */
	private static String workFile = ConfigHelper.CONFIG_WORKINGDIR + "activePlugins.txt"; 
	
	private static final Logger LOGGER = LoggerFactory.getLogger(HubService.class);

	/**
	 * Base path added to a service URL to build the counter endpoints, the debug links and the
	 * dashboard address.
	 */
	private static String apiPath = "/api/services";

	/**
	 * Caches the value returned for the TIMESTAMP function. An empty string means it has not been
	 * fetched yet, so getTimeStamp asks again.
	 */
	private String timestamp = "";

	/**
	 * Caches the value returned for the SESSIONCODE function. Like timestamp, an empty value makes
	 * getSessionCode ask again on the next call.
	 */
	private String sessionCode = "";
	
	@Resource
	private SessionContext sessionContext;
	
	/**
	 * Brings the hub up in a fixed order: base initialisation, the statistics map, registration of
	 * this hub, and then the background threads. A false result from any step stops the rest, so a
	 * hub that fails to register never starts its statistics or ping threads.
	 */
	@Override
	public boolean init(GtwMicroserviceDef microserviceDef) {
		if (!super.init(microserviceDef)) {
			return false;
		}

		mapStatistics = new HashMap<String, StatisticBean>();
		
		// Registering the hub and setting it ready are done together. If either throws, the error
		// is logged and init returns false, and the hub stays out of the ready state.
		try {
			microserviceManager.registerMicroservice(getMicroserviceDefinition());
			getMicroserviceDefinition().setReady(true);
		}
		catch(Exception e) {
			logError(e);
			return false;
		}
		
		// The threads start only after the statistics map exists and the hub is registered. This
		// matters because they may call back into the counters and the registry.
		logInfo("Statistics startup");
		statistics.init();
		ping.init();
		
		return true;
	}
	
	/**
	 * Shuts down in the reverse order of init. The threads stop first so they no longer touch the
	 * counters, then plugins are closed while the registry still lists them, and the registry is
	 * cleared only after that.
	 */
	@Override
	public void destroy() {
		// A hub whose definition was never configured has nothing to stop, so every shutdown step,
		// including super.destroy, is skipped.
		if ( !getMicroserviceDefinition().isConfigurated()) return;
		
		logInfo("Statistics shutdown");
		statistics.destroy();
		ping.destroy();
		
		// closePlugins reads microservice definitions from the registry. That is why it has to run
		// before clearRegistry.
		logInfo("Close plugins");
		closePlugins();
		
		logInfo("Clear registry");
		microserviceManager.clearRegistry();
		
		logInfo("Shutdown");
		super.destroy();
	}
	
	/**
	 * Routes a request by the payload type of the incoming message. FUN and MAP do the real work.
	 * The TXT, EVT and NOT handlers, like any other type, return a message with no payload set.
	 */
	public GtwMessage manageInvokeRequest(GtwMessage requestMsg) {
		PayloadObject payload = requestMsg.getPayload();
		GtwMessage response = null;
		switch (payload.getType()) {
			case TXT:
				response = manageTxtRequest(requestMsg);
				break;
			case FUN:
				response = manageFunRequest(requestMsg);
				break;
			case EVT:
				response = manageEvtRequest(requestMsg);
				break;
			case NOT:
				response = manageNotRequest(requestMsg);
				break;
			case MAP:
				response = manageMapRequest(requestMsg);
				break;
			// Any payload type not listed above gets a new empty message rather than null, so
			// callers always get a non-null response.
			default:
				response = new GtwMessage();
		}
        return response;
	}
	
	/**
	 * Returns a new message with no payload. The request is not read.
	 */
	private GtwMessage manageTxtRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		
		return response;		
	}
	

	/**
	 * Chooses the reply by the exact text of the FUN payload. An unknown function name matches no
	 * case, so the response comes back without a payload. The table cases pass the transformer's
	 * JSON result through Gson.toJson again, and put the outcome in a TXT payload.
	 */
	private GtwMessage manageFunRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		switch ( requestMsg.getPayload().getValue() ) {
		
			case "PROVIDER.NAME":
				PayloadObject responsePayload = new PayloadObject(PayloadType.TXT, getGatewayName());
				 response.setPayload(responsePayload);
				break;
				
			// Returns the whole registry as a JSON map from registry key to definition, with the
			// plugins included.
			case "SERVICE.MAP":
				Map<String, GtwMicroserviceDef> registeredServices = buildMicroservicesDefMap();
				responsePayload = new PayloadObject(PayloadType.MAP,new Gson().toJson(registeredServices) );
				response.setPayload(responsePayload);
				break;
				
			// Passing null as the type makes getMicroservicesList leave out every A37 and A38
			// plugin, so this list holds only the core services. The null host and port make the
			// debug links use the environment settings or their defaults.
			case "SERVICE.LIST":
				responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.TelbetixTableToJson(getMicroservicesList(null, null, null), true)));
				response.setPayload(responsePayload);
				break;
				
			case "A37SERVICE.LIST":
				responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.TelbetixTableToJson(getMicroservicesList(ConfigType.A37, null, null), true)));
				response.setPayload(responsePayload);
				break;
				
			case "A38SERVICE.LIST":
				responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.TelbetixTableToJson(getMicroservicesList(ConfigType.A38, null, null), true)));
				response.setPayload(responsePayload);
				break;
				
			// Unlike SERVICE.MAP, this map is keyed by each definition's uuid, not by the registry
			// key. If two plugins share a uuid, only one of them is kept.
			case "A37.LIST":
				Map<String,GtwMicroserviceDef> a37services = new HashMap<String, GtwMicroserviceDef>();
				for( Map.Entry<String,GtwMicroserviceDef> service : buildMicroservicesDefMap().entrySet()) {
					if(service.getValue().isA37Plugin()) a37services.put(service.getValue().getUuid(), service.getValue());
				}
				responsePayload = new PayloadObject(PayloadType.MAP,new Gson().toJson(a37services) );
				response.setPayload(responsePayload);
				break;
				
			case "A38.LIST":
				Map<String,GtwMicroserviceDef> a38services = new HashMap<String, GtwMicroserviceDef>();
				for( Map.Entry<String,GtwMicroserviceDef> service : buildMicroservicesDefMap().entrySet()) {
					if(service.getValue().isA38Plugin()) a38services.put(service.getValue().getUuid(), service.getValue());
				}
				responsePayload = new PayloadObject(PayloadType.MAP,new Gson().toJson(a38services) );
				response.setPayload(responsePayload);
				break;				
				
			// STATISTICS returns the saved history plus the live row. STATISTICS.NOW, below,
			// returns only the live row.
			case "STATISTICS":
					responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.TelbetixTableToJson(getStatistics(), true)));
					response.setPayload(responsePayload);
					break;
				
			case "STATISTICS.NOW":
					responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.TelbetixTableToJson(getStatisticsNow(), true)));
					response.setPayload(responsePayload);
					break;
				
			case "RABBITMQ.QUEUES":
					responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.TelbetixTableToJson(getRabbitQueueList(), true)));
					response.setPayload(responsePayload);
					break;			
					
			// The dashboard is built with null host and port, so its address row comes from
			// GTW_ADDRESS and GTW_PORT or from the localhost:8080 defaults.
			case "DASHBOARD":
					responsePayload = new PayloadObject(PayloadType.TXT, new Gson().toJson(transformer.TelbetixTableToJson(getDashboard(null, null), true)));
					response.setPayload(responsePayload);
					break;			
		}		
		
		return response;
		
	}	

	/**
	 * Builds a new HashMap from the registry each time it is called. Adding or removing keys in
	 * the result does not change the registry. Callers that iterate over it work on this snapshot,
	 * not on the live registry map.
	 */
	public Map<String, GtwMicroserviceDef> buildMicroservicesDefMap() {
		Map<String, GtwMicroserviceDef> microserviceDefsMap = new HashMap<>();
		for (Map.Entry<String, MicroserviceRegistration> entry : microserviceManager.getMicroservicesMap().entrySet()) {
			microserviceDefsMap.put(entry.getKey(), entry.getValue().getMicroserviceDef());
		}
		return microserviceDefsMap;
	}
	
	/**
	 * EVT and NOT requests are acknowledged with an empty message, and their content is not read.
	 */
	private GtwMessage manageEvtRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		
		return response;
	}
	private GtwMessage manageNotRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		
		return response;
	}

	
	/**
	 * Reads the payload as a JSON object of string pairs and acts on each known key it finds. The
	 * keys are checked in a fixed order: GTW.PURQUE, GTW.DELQUE, DESTROY.PLUGIN, SERVICE.DEF. Each
	 * key that is present replaces the payload, so when several are sent only the last one's
	 * result is returned. If none is present, the response has no payload.
	 */
	private GtwMessage manageMapRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		PayloadObject responsePayload = null;
		String mapAsJson = requestMsg.getPayload().getValue();
		Map<String,String> map = new HashMap<String,String>(); 
		// A null or empty payload leaves the map empty, so no key matches and the response has no
		// payload.
		if(mapAsJson != null && mapAsJson.length() > 0) {
	        Type typeOfHashMap = new TypeToken<Map<String, String>>() { }.getType();
	        map = new Gson().fromJson(mapAsJson, typeOfHashMap); 
		}
		
		// Purges the named queue and returns the transformer's feedback as JSON. If the purge
		// throws IOException, the error is logged and the payload keeps its previous value, which
		// is null when this is the first key handled.
		if ( map.get("GTW.PURQUE") != null ) {
			try {
				responsePayload = new PayloadObject(PayloadType.TXT,new Gson().toJson(transformer.FBKToJson(queueManager.purgeQueue(map.get("GTW.PURQUE")))));
			} catch (IOException e) {
				LOGGER.error("",e);
			}
			response.setPayload(responsePayload);
		}
		
		// Removes the named queue. It handles IOException the same way as the purge above.
		if ( map.get("GTW.DELQUE") != null ) {
			try {
				responsePayload = new PayloadObject(PayloadType.TXT,new Gson().toJson(transformer.FBKToJson(queueManager.removeQueue(map.get("GTW.DELQUE")))));
			} catch (IOException e) {
				LOGGER.error("",e);
			}
			response.setPayload(responsePayload);
		}
		
		if ( map.get("DESTROY.PLUGIN") != null ) {
			// The response is "OK" only when destroyMicroservice succeeds, otherwise "KO".
			GtwMicroserviceDef pluginDefinition = microserviceManager.getMicroservice(map.get("DESTROY.PLUGIN"));
			boolean destroyed = pluginDefinition != null && messageDispatcher.destroyMicroservice(pluginDefinition, requestMsg);
			responsePayload = new PayloadObject(PayloadType.TXT, destroyed ? "OK" : "KO");
			response.setPayload(responsePayload);
		}
		
		if( map.get("SERVICE.DEF") != null ) {
			// The id must be a registered key. An unknown one gives a response without payload.
			MicroserviceRegistration registration = microserviceManager.getMicroservicesMap().get(map.get("SERVICE.DEF"));
			GtwMicroserviceDef microserviceDefinition = registration != null ? registration.getMicroserviceDef() : null;
			responsePayload = microserviceDefinition != null ? new PayloadObject(PayloadType.TXT, new Gson().toJson(microserviceDefinition)) : null;
			response.setPayload(responsePayload);
		}
		
		return response;
	}

	/**
	 * Resets the incoming counter. clearStatisticsMap calls it as part of a full reset.
	 */
	public void clearIncomingEvent() {
		this.incomingEvent = 0;
	}
	
	/**
	 * Adds one to the incoming counter. Nothing in this class limits how many threads call it at
	 * once.
	 */
	public void addIncomingEvent() {
		this.incomingEvent = this.incomingEvent+1;
	}
	
	public long getIncomingEvent() {
		return incomingEvent;
	}

	public void clearErrorEvent() {
		this.errorEvent = 0;
	}
	
	public void addErrorEvent() {
		this.errorEvent = this.errorEvent+1;
	}
	
	public long getErrorEvent() {
		return errorEvent;
	}
	
	/**
	 * Resets every counter that feeds the statistics. It empties the saved history and sets the
	 * local counters to zero. It also calls the three remote counter getters with clear set to
	 * true and discards their results, so the value of those calls here is the request that asks
	 * the remote side to clear.
	 */
	public void clearStatisticsMap() {
		mapStatistics.clear();
		clearIncomingEvent();
		getConsumed(true);
		getOutgoing(true);
		clearErrorEvent();
		clearQueueCount();
		getCounterAS(true);
		
	}	
	
	/**
	 * Takes a new timestamp from the system clock, stores it in time, and returns it. From then on
	 * getTime returns this value.
	 */
	public Timestamp getNewTime() {
		time = new Timestamp(System.currentTimeMillis());
		return time;
	}
	
	/**
	 * Returns the cached timestamp. If none exists yet, it creates one, so the first call never
	 * returns null.
	 */
	public Timestamp getTime() {
		if (time == null)
			return getNewTime();
		else
			return time;
	}

	public void clearQueueCount() {
		this.queueCount = 0;
	}
	
	/**
	 * Updates the peak queue size for the dispatcher's EVT queue from the queue listing. For
	 * example, totals of 5, then 3, then 7 leave queueCount at 5, 5, then 7. If the queue is not
	 * in the listing, the count does not change.
	 */
	public void setQueueCount() {
		String queue = "A37-TELBETIX-DISPATCHER_EVT";
			RabbitMQJsonQueue queueBean = queueInfo(queue);
			if ( queueBean != null ) {
				// The total is ready plus unacknowledged messages at the moment of the listing. A
				// value replaces queueCount only when it is larger.
				int total = queueBean.messages_ready +  queueBean.messages_unacknowledged;
				if ( total > this.queueCount ) this.queueCount = total;
			}
	}
	
	public long getQueueCount() {
		return queueCount;
	}
	
	/**
	 * Reads a counter from the service registered as "A37-TELBETIX-DISPATCHER" by calling its
	 * getcounter endpoint. The last path segment is 1 when clear is true and 0 otherwise. A
	 * failure in the request or in reading the body as a Long returns 0, so an unreachable service
	 * shows as no traffic rather than as an error.
	 */
	public long getConsumed(boolean clear) {
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = null;
		String url = "";
		// If the dispatcher is not registered, url stays empty and the target is just the API
		// path. In that case the call is expected to end in the catch block and return 0.
		GtwMicroserviceDef microservice = microserviceManager.getMicroservice("A37-TELBETIX-DISPATCHER");
		if(microservice != null) {
			url = microservice.getUrl();
		}
		if(clear) {
			webTarget = client.target(url + apiPath + "/getcounter/1");
		}else {
			webTarget = client.target(url + apiPath + "/getcounter/0");
		}
		
		long consumed = 0;
		Response response = null;
		// The response and the client are both closed in finally, whatever the outcome. This is
		// needed because a new client is built on every call.
		try {
			response  = webTarget.request().get();
			consumed = response.readEntity(Long.class);
			
		}catch (Exception e) {
			consumed = 0;
		}finally {
			if(response !=null) {
				response.close();
			}
			client.close();
		}
		
		return consumed;
	}
	
	/**
	 * Works like getConsumed, but reads the counter from the service registered as
	 * "AS400-LISTENER". As there, any failure gives 0.
	 */
	public long getOutgoing(boolean clear) {
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = null;
		String url = "";
		GtwMicroserviceDef microservice = microserviceManager.getMicroservice("AS400-LISTENER");
		if(microservice != null) {
			url = microservice.getUrl();
		}
		if(clear) {
			webTarget = client.target(url + apiPath + "/getcounter/1");
		}else {
			webTarget = client.target(url + apiPath + "/getcounter/0");
		}
		
		long outgoing = 0;
		Response response = null;
		try {
			response = webTarget.request().get();
			outgoing = response.readEntity(Long.class);
			
		}catch (Exception e) {
			outgoing = 0;
		}finally {
			if(response !=null) {
				response.close();
			}
			client.close();
		}
		
		return outgoing;
	}
	
/**
 * Works like getConsumed against the same dispatcher service, but calls its getcounteras endpoint.
 * The value is a time counter that the statistics tables divide by 1000 before showing it.
 */
public long getCounterAS(boolean clear) {
	Client client = ClientBuilder.newClient();
	WebTarget webTarget = null;
	String url = "";
	GtwMicroserviceDef microservice = microserviceManager.getMicroservice("A37-TELBETIX-DISPATCHER");
	if(microservice != null) {
		url = microservice.getUrl();
	}
	if(clear) {
		webTarget = client.target(url + apiPath + "/getcounteras/1");
	}else {
		webTarget = client.target(url + apiPath + "/getcounteras/0");
	}
	
	long as400Time = 0;
	Response response = null;
	try {
		response = webTarget.request().get();
		as400Time = response.readEntity(Long.class);
		
	}catch (Exception e) {
		as400Time = 0;
	}finally {
		if(response !=null) {
			response.close();
		}
		client.close();
	}
	
	return as400Time;
	}


	/**
	 * Saves one statistics sample under the given timestamp key. A sample whose six values are all
	 * zero or less is dropped. A sample with the same key as an earlier one replaces it.
	 */
	public void addStatisticsMap(String timestamp, long incoming, long consumed, long outgoing, long error, long as400Time, long queueCounter) {
		StatisticBean statBean = new StatisticBean();
		if(incoming > 0 || consumed > 0 || outgoing > 0 || error > 0 || as400Time > 0 || queueCounter > 0) {
			statBean.setIncoming(incoming);
			statBean.setConsumed(consumed);
			statBean.setOutgoing(outgoing);
			statBean.setError(error);
			statBean.setAs400Time(as400Time);
			statBean.setQueueCounter(queueCounter);
			mapStatistics.put(timestamp, statBean);
		}
	}
	
	/**
	 * Builds the statistics table with one row for each saved sample, followed by a live row from
	 * writeStatisticRow. The saved samples come from a HashMap, so their order is not tied to
	 * their timestamps.
	 */
	public TelbetixTable getStatistics() {
		TelbetixTable table = new TelbetixTableImpl();
		
		getStatisticColumn(table);
		
		Map<String, TelbetixObject> row = null;
		table.getRows().clear();
		
		// Each saved sample becomes a row with seven cells. The indexes 0 to 6 match the seven
		// columns that getStatisticColumn adds.
		for (Map.Entry<String, StatisticBean> record : mapStatistics.entrySet()) {
			
			row = new LinkedHashMap<String, TelbetixObject>();
			long incoming = record.getValue().getIncoming();
			long consumed = record.getValue().getConsumed();
			long outgoing = record.getValue().getOutgoing();
			long error = record.getValue().getError();
			long queue = record.getValue().getQueueCounter();
			Long numberLong = 	 new Long(record.getValue().getAs400Time());
			// The time value is divided by 1000 and written with a decimal comma. For example,
			// 1530 becomes 1.53 and then "1,53", and 2000 becomes "2,0".
			double numberDouble = numberLong.doubleValue()/1000;
			String as400time = Double.toString(numberDouble);
			as400time = as400time.replace(".", ",");
			
			// Repeats the all-zero check from addStatisticsMap, so a sample made only of zeros or
			// negatives never shows as a row.
			if (incoming > 0 || consumed > 0 || outgoing > 0 || error > 0 || queue > 0 || numberLong > 0) {
				row.put(table.getColumn(0).getCode(), new TelbetixObject(";;"+record.getKey())); 
				row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"+incoming)); 
				row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"+consumed)); 
				row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"+outgoing)); 
				row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"+error));
				row.put(table.getColumn(5).getCode(), new TelbetixObject(";;"+queue));
				row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"+as400time));
				
				table.getRows().add(new Row(row));
				
			}
		}
		
		// A new row map is made for the live row so it does not share entries with the last saved
		// row. The live row is always added after the saved ones.
		row = new LinkedHashMap<String, TelbetixObject>();
		writeStatisticRow(row,table);
		
		return table;
	
	}
	
	
	/**
	 * Builds the same seven columns but only the live row. If every live value is zero, the table
	 * has columns and no rows.
	 */
	public TelbetixTable getStatisticsNow() {
		TelbetixTable table = new TelbetixTableImpl();
		
		getStatisticColumn(table);
		
		Map<String, TelbetixObject> row = null;
		table.getRows().clear();
		
		row = new LinkedHashMap<String, TelbetixObject>();
		writeStatisticRow(row,table);
		
		return table;
	
	}
	
	/**
	 * Fills and adds the live row. It reads the local counters, and reads the remote counters with
	 * clear set to false so they are not reset. That means three HTTP calls for each live row. If
	 * all six values are zero or less, nothing is added.
	 */
	private void writeStatisticRow(Map<String, TelbetixObject> row,TelbetixTable table) {
		long incoming =  getIncomingEvent();
		long consumed =  getConsumed(false);
		long outgoing = getOutgoing(false);
		long error = getErrorEvent();
		long queue = getQueueCount();
		Long numberLong = 	 new Long(getCounterAS(false));
		double numberDouble = numberLong.doubleValue()/1000;
		String as400time = Double.toString(numberDouble);
		as400time = as400time.replace(".", ",");
		if ( incoming > 0 || consumed > 0 || outgoing > 0 || error > 0 || queue > 0 || numberLong > 0) {
			
			// The time cell shows getTime, which is the last time set by getNewTime. It is not the
			// moment this row is built, unless no time had been set before.
			row.put(table.getColumn(0).getCode(), new TelbetixObject(";;"+this.getTime().toString())); 
			row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"+incoming)); 
			row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"+consumed)); 
			row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"+outgoing)); 
			row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"+error));
			row.put(table.getColumn(5).getCode(), new TelbetixObject(";;"+queue));
			row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"+as400time));
			table.getRows().add(new Row(row));
	}
	
}

	
	/**
	 * Returns the raw JSON text of the queue listing, as HTTP returns it. queueInfo and
	 * getRabbitQueueList both parse this text.
	 */
	public String queuesList() {
		return httpQueue.httpListQueue();
	}
	
	/**
	 * Fetches and parses the whole queue listing on every call, then returns the first queue whose
	 * name equals queueId exactly. It returns null when no queue matches.
	 */
	public RabbitMQJsonQueue queueInfo(String queueId) {
		String bean = httpQueue.httpListQueue();
		Gson gson = new Gson();
		Type collectionType = new TypeToken<Collection<RabbitMQJsonQueue>>(){}.getType();
		Collection<RabbitMQJsonQueue> queues = gson.fromJson(bean, collectionType);
		
		// The search compares names with equals, so case and spaces must match exactly.
		for ( RabbitMQJsonQueue queue : queues) {
			if ( queue.name.equals(queueId)) {
				return queue;
			}			
		}		
		return null;
	}
	
	/**
	 * Takes the provider name from the definition's extra values. It is null when the key
	 * gtwMicroservice.providerName is not set.
	 */
	public String getGatewayName() {
		return getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.providerName");
	}

	/**
	 * Runs during shutdown. It destroys the plugins that are external and not delocalized, deletes
	 * the plugin WAR files that have a matching properties file in the autodeploy folder, and then
	 * writes back the plugin list read at the start. In restart mode it only clears the restart
	 * flag and returns, so plugins and files are left as they are.
	 */
	public void closePlugins() {
		
		// The restart flag is cleared before returning, so only this one shutdown is skipped. The
		// next destroy closes plugins normally.
		if ( microserviceManager.isRestart()) {			
			LOGGER.info("Restart mode, not close plugins");
			microserviceManager.setRestart(false);
			return;
		}
		
		File workingDir = new File(ConfigHelper.CONFIG_WORKINGDIR);
		if ( !workingDir.exists() ) workingDir.mkdir();
		List<String> listPlugins = new ArrayList<String>();
		File wFile = new File(workFile);
		BufferedReader br = null;
		
		// Reads the work file into memory before any plugin is destroyed. If the file is missing
		// or unreadable, the error is logged and the list stays empty, and then the file is not
		// rewritten at the end.
		try {		
			br = new BufferedReader(new FileReader(wFile));	
			String st;		   
			while ((st = br.readLine()) != null) {
				 listPlugins.add(st);
			}
			br.close();
			
	    } catch (Exception e) {
	    	logError(e);
	    }
		
		logInfo("Destroy external microservices - init");
		logInfo("Destroy external microservices: " + buildMicroservicesDefMap().size());
		// Loops over a snapshot of the registry. Core services, meaning those that are neither A37
		// nor A38 plugins, are skipped first.
		for( Map.Entry<String, GtwMicroserviceDef> registeredServices : buildMicroservicesDefMap().entrySet() ) {
			logInfo("Microservice: " + registeredServices.getValue().getUuid());
			if ( !registeredServices.getValue().isA37Plugin() && !registeredServices.getValue().isA38Plugin() ) continue;
			
			GtwMessage message = new GtwMessage();
    		// Each destroy call is sent with a FUN message whose value is empty. It serves only as
    		// the request passed to the dispatcher.
    		PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, "");
    		message.setPayload(responsePayload);
	
    		logInfo("Microservice: " + registeredServices.getValue().getUuid() + " is external: " + registeredServices.getValue().isExternal());
			// Delocalized plugins are skipped before the external check, so they are never
			// destroyed here, even when they are also external.
			if (registeredServices.getValue().isDelocalized()) {
				logInfo("Microservice: " + registeredServices.getValue().getUuid() + " is delocalized --> Continue!");
				continue;
			}
			
			if (registeredServices.getValue().isExternal()) {
				logInfo("Destroy external microservice: " + registeredServices.getValue().getUuid());
				if (!messageDispatcher.destroyMicroservice(registeredServices.getValue(), message)) {
					LOGGER.error("Destroy microservice " + registeredServices.getValue().getUuid() + " failed!");
				}
			}
		}
		logInfo("Destroy external microservices - end");
		
		logInfo("Clear autodeploy folder - init");
		// Without a "DEPLOYER" registration the method returns here. That skips the WAR cleanup,
		// the wait, and the rewrite of the work file.
		GtwMicroserviceDef microservice = microserviceManager.getMicroservice("DEPLOYER");
		if (microservice == null) return;
		
		String autodeployPath = microservice.getOtherValues().get("gtwMicroservice.deployPath");
		// A path starting with "$" names a system property. For example, "$base.dir" becomes the
		// value of System.getProperty("base.dir") with "/autodeploy/" added after it. Any other
		// value is used as given.
		if (autodeployPath.startsWith("$")) {
			autodeployPath = System.getProperty( microservice.getOtherValues().get("gtwMicroservice.deployPath").substring(1)) + "/autodeploy/";
		}
		logInfo("Clear autodeploy folder: " + autodeployPath);
		
		File directory = new File(autodeployPath);
		boolean del = false;
		File[] files = directory.listFiles();
		// listFiles returns null for a folder that is missing or unreadable, and an empty array is
		// used in its place so the loop simply does nothing.
		for(File file : files != null ? files : new File[0]) {
		    if (file.getName().endsWith(".war")) {
		    	// A WAR file is deleted only if a properties file with the same base name exists.
		    	// For example, "billing.war" is deleted only when "billing.properties" exists in
		    	// the plugin properties folder.
		    	File pluginConfigFile = new File(ConfigHelper.CONFIG_BASEPLUGINSPROPS + FilenameUtils.removeExtension(file.getName()) + ".properties");
		    	if ( pluginConfigFile.exists() ) {
		    		logInfo("Delete file: " + file.getName());
		    		file.delete();
		    		del = true;
		    	}
		    }
		}
		logInfo("Clear autodeploy folder - end");
		
		logInfo("Wait... 30s");
		
		// The 30-second wait happens only when at least one WAR was deleted. If interrupted, it
		// sets the thread's interrupt flag again and goes on.
		if (del) {
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		
		logInfo("Write autostart file");
				
		// Writes the lines read at the start back to the work file in the same order. Any change
		// made to the file during the steps above is overwritten.
		try {
			if (!listPlugins.isEmpty()) {
				PrintWriter writer = new PrintWriter(workFile, "UTF-8");
				Iterator<String> iter = listPlugins.iterator();
				while (iter.hasNext()) {
					String plugin = iter.next();
					logInfo("Write into autostart plugin: " + plugin);
					writer.println(plugin);
				}
				writer.close();
			}
		}
		catch(Exception e) {
			logError(e);
		}
	}
	
	public Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Lists registered services as a four-column table sorted by registry key, with a debug URL
	 * and active and ready icons for each. A null type lists only the core services, A37 or A38
	 * lists only that kind of plugin, and any other type lists every service. requestHost and
	 * requestPort, when not null, take priority over the environment for the links.
	 */
	public TelbetixTable getMicroservicesList(ConfigType type, String requestHost, String requestPort) {
		TelbetixTable table = new TelbetixTableImpl();
		Column column = null;
				
		column = new Column();
		column.setCode("IDMIC");
		column.setText("Id");
		column.setTip("");
		column.setLun("30");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("DEBUG");
		column.setText("Debug page");
		column.setTip("");
		column.setLun("100");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J1URL");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("ACTIVE");
		column.setText("Active");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J4ICO");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("READY");
		column.setText("Ready");
		column.setTip("");
		column.setLun("10");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("J4ICO");
		table.getColumnsMap().put(column.getCode(), column);
			
		
		Map<String, TelbetixObject> row = null;
		table.getRows().clear();
		
		// The TreeMap sorts the rows by registry key, so the order is the same on every call.
		Map<String, GtwMicroserviceDef> treeMap = new TreeMap<String, GtwMicroserviceDef>(buildMicroservicesDefMap());
		for( Map.Entry<String, GtwMicroserviceDef> microservice : treeMap.entrySet() ) {
			
			// With A37 or A38 as the type, a service that is not that kind of plugin is skipped.
			// Any other non-null type skips nothing.
			if(type != null) {
				if ((type.equals(ConfigType.A37) && !microservice.getValue().isA37Plugin())
					||  (type.equals(ConfigType.A38) && !microservice.getValue().isA38Plugin())) {
					continue;
				}
			} else if(microservice.getValue().isA37Plugin() || microservice.getValue().isA38Plugin()) {
				continue;
			}
			
			// Both icons start with the first code and switch to the second when the service is
			// active or ready. Each icon is decided separately.
			String ico01 = "VO;COD_AGG;000011";
			String ico02 = "VO;COD_AGG;000011";
			
			if (microservice.getValue().isActive()) {
				ico01 = "VO;COD_AGG;000012";
			}
			
			if (microservice.getValue().isReady()) {
				ico02 = "VO;COD_AGG;000012";
			}
			
			String ipAddress = "";
			String port = "8080";

			// Host order: requestHost, then GTW_ADDRESS when set and non-empty, then "localhost".
			// Port order: requestPort, then GTW_PORT when set and non-empty, then "8080".
			String envAddress  = System.getenv("GTW_ADDRESS");
			String envPort = System.getenv("GTW_PORT");
			if (requestHost != null) {
				ipAddress = requestHost;
			} else if (envAddress != null && !envAddress.isEmpty()) {
			    ipAddress = envAddress;
			} else {
				ipAddress = "localhost";
			}

			if ( requestPort != null) {
				port = requestPort;
			} else if(envPort != null && !envPort.isEmpty()) {
				port = envPort;
			}
			
			String server = microservice.getValue().getUrl().trim().replaceAll("localhost", ipAddress);
			server = server.replace("8080", port);
			String url = server + apiPath + "/debug";
			
			row = new LinkedHashMap<String, TelbetixObject>();
			row.put(table.getColumn(0).getCode(), new TelbetixObject(";;"+microservice.getKey())); 
			row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"+url)); 
			row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"+ico01)); 
			row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"+ico02)); 
			table.getRows().add(new Row(row));
			
		}		
		
		
		return table;
	}
	
	
	/**
	 * Builds an eight-column dashboard in two passes. First it adds fifteen labelled rows whose
	 * value cells are empty. Then it fills columns 2 and 3 of those rows by position, in the same
	 * order. Inserting, removing or reordering a labelled row therefore shifts every value after
	 * it, so both passes must be changed together.
	 */
	public TelbetixTable getDashboard(String requestHost, String requestPort) {
		TelbetixTable table = new TelbetixTableImpl();
		Column column = null;
		
		column = new Column();
		column.setCode("£OAVIN");
		column.setText("Significato");
		column.setTip("");
		column.setLun("35");
		column.setIO("");
		column.setDpy("R");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("£OAVOT");
		column.setText("Tipo oggetto");
		column.setTip("");
		column.setLun("12");
		column.setIO("H");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("OG");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("£OAVOV");
		column.setText("Valore");
		column.setTip("");
		column.setLun("25");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("[£OAVOT]");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("£OAVSI");
		column.setText("Decodifica");
		column.setTip("");
		column.setLun("35");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("£OAVON");
		column.setText("Numero");
		column.setTip("");
		column.setLun("15");
		column.setIO("H");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("£OAVAT");
		column.setText("Attributo");
		column.setTip("");
		column.setLun("15");
		column.setIO("H");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("OAAR");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("£OAVCT");
		column.setText("Categoria");
		column.setTip("");
		column.setLun("10");
		column.setIO("H");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("£OAVAU");
		column.setText("Autorizzazione");
		column.setTip("");
		column.setLun("2");
		column.setIO("H");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);
		
		Map<String, TelbetixObject> row = null;
		table.getRows().clear();
		
		// Each labelled row stores the label in column 0, a type code in column 1, and a fixed
		// code in column 5. The value columns 2 and 3 are left as ";;" for the second pass.
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Sme.UP Gateway version")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;J1STR"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/01"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Address")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;J1URL"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/02"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Server name - queue")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/03"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Start date")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;D8*YYMD"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/11"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Start time")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;I12"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/12"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Session code")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/13"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Status")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;V2SI/NO"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/04"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;AS400(Writer)")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/05"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;User")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;OJ*USRPRF"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/06"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Environment")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;IUPRVC01"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/07"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;AS400(Dispatcher)")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/08"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;User")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;OJ*USRPRF"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/09"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;Environment")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;IUPRVC01"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/10"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		// nn is the position of the row being filled. It starts at 0 for the version row and goes
		// up by one for each row filled, up to 14 for the last user row.
		int nn = 0;
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;AS400(Listener)")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/11"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		row = new LinkedHashMap<String, TelbetixObject>();
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;User")); 
		row.put(table.getColumn(1).getCode(), new TelbetixObject(";;OJ*USRPRF"));
		row.put(table.getColumn(2).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(3).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(4).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(5).getCode(), new TelbetixObject(";;J/12"));
		row.put(table.getColumn(6).getCode(), new TelbetixObject(";;")); 
		row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"));
		table.getRows().add(new Row(row));
		
		// Fill the value columns of the rows added above, in order
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+projectVersion.getProjectVersion()))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+projectVersion.getProjectVersion()))); 
		
		// Host and port follow the same order of preference as in getMicroservicesList.
		String ipAddress = "";
		String port = "8080";

		String envAddress  = System.getenv("GTW_ADDRESS");
		String envPort = System.getenv("GTW_PORT");
		if (requestHost != null) {
			ipAddress = requestHost;
		} else if (envAddress != null && !envAddress.isEmpty()) {
		    ipAddress = envAddress;
		} else {
			ipAddress = "localhost";
		}

		if ( requestPort != null) {
			port = requestPort;
		} else if(envPort != null && !envPort.isEmpty()) {
			port = envPort;
		}
		
		String url = "http://" + ipAddress.trim() + ":" + port.trim() + "/gtw-hub" + apiPath + "/debug";
		
		nn = nn + 1;
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+url))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+url))); 
		
		nn = nn + 1;
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+this.getGatewayName()))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+this.getGatewayName()))); 
		
		// The cached timestamp is split so that its first 8 characters go in the date row and the
		// rest in the time row. A 14-character value gives 8 for the date and 6 for the time. An
		// empty value leaves both rows empty.
		String timestamp = this.getTimeStamp();
		if ( timestamp == null ) timestamp = "";
		String date = "";
		String time = "";
		if(timestamp != null && !timestamp.isEmpty()) {
			date = timestamp.substring(0, 8);
			time = timestamp.substring(8);
		}
		
		nn = nn + 1;
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+date))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+date))); 
		
		nn = nn + 1;
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+time))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+time))); 
		
		String sessioncode = this.getSessionCode();
		if ( sessioncode == null ) sessioncode = "";
		nn = nn + 1;
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+sessioncode))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+sessioncode))); 
		
		// The status row always shows 1.
		nn = nn + 1;
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+1))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+1))); 
		
		// Each of the three service blocks reads its values from that service's extra values. When
		// the service is not registered, its rows show empty strings. When it is registered but a
		// key is missing, the row shows the text "null", because the null value is joined into the
		// string.
		GtwMicroserviceDef config_01 = microserviceManager.getMicroservice("AS400-CONNECTOR");
		String server = "";
		String user = "";
		String env = "";
		if ( config_01 != null ) {
			server =  config_01.getOtherValues().get("gtwMicroservice.system");
			user = config_01.getOtherValues().get("gtwMicroservice.user");
			env =  config_01.getOtherValues().get("gtwMicroservice.env");
		}
		
		nn = nn + 1;
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+server))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+server))); 
		
		nn = nn + 1;
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+user))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+user))); 
		
		nn = nn + 1;
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+env))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+env))); 
		
		GtwMicroserviceDef config_02 = microserviceManager.getMicroservice("A37-TELBETIX-DISPATCHER");
		server = "";
		user = "";
		env = "";
		if ( config_02 != null ) {
			server =  config_02.getOtherValues().get("gtwMicroservice.system");
			user = config_02.getOtherValues().get("gtwMicroservice.user");
			env = config_02.getOtherValues().get("gtwMicroservice.env");
		}
		
		nn = nn + 1;
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+server))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+server))); 
		
		nn = nn + 1;
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+user))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+user))); 
		
		nn = nn + 1;
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+env))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+env))); 
		
		GtwMicroserviceDef config_03 = microserviceManager.getMicroservice("AS400-LISTENER");
		server = "";
		user = "";
		env = "";
		// For the listener, only the system and user values are read. The block fills two rows,
		// which brings nn to 14, the last dashboard row.
		if ( config_03 != null ) {
			server =  config_03.getOtherValues().get("gtwMicroservice.system");;
			user = config_03.getOtherValues().get("gtwMicroservice.user");;
		}
		
		nn = nn + 1;
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+server))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+server))); 
		
		nn = nn + 1;
		((Row) table.getRows().get(nn)).put(table.getColumn(2).getCode(), new Cell(new TelbetixObject(";;"+user))); 
		((Row) table.getRows().get(nn)).put(table.getColumn(3).getCode(), new Cell(new TelbetixObject(";;"+user))); 
		
		return table;
	}

	/**
	 * Turns the queue listing into an eight-column table with one row per queue, in the order the
	 * listing gives them. Rates are written with a decimal comma, and a queue with no publish,
	 * deliver or ack activity is shown as idle.
	 */
	public TelbetixTable getRabbitQueueList() {
		TelbetixTable table = new TelbetixTableImpl();
		Column column = null;
				
		column = new Column();
		column.setCode("NAME");
		column.setText("Name");
		column.setTip("");
		column.setLun("30");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);
				
		column = new Column();
		column.setCode("STATE");
		column.setText("State");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("READY");
		column.setText("Ready");
		column.setTip("");
		column.setLun("7");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("UNACKED");
		column.setText("Unacked");
		column.setTip("");
		column.setLun("7");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("TOTAL");
		column.setText("Total");
		column.setTip("");
		column.setLun("7");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("INCOMING");
		column.setText("Incoming/s");
		column.setTip("");
		column.setLun("7;2");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("DELIVER");
		column.setText("Deliver/s");
		column.setTip("");
		column.setLun("7;2");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("ACK");
		column.setText("ack/s");
		column.setTip("");
		column.setLun("7;2");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");
		table.getColumnsMap().put(column.getCode(), column);		
			
		Map<String, TelbetixObject> row = null;
		table.getRows().clear();
		
		// The listing is fetched again here rather than taken from a cache, so every call makes a
		// new HTTP request.
		String bean = this.queuesList();
		Gson gson = new Gson();
		Type collectionType = new TypeToken<Collection<RabbitMQJsonQueue>>(){}.getType();
		Collection<RabbitMQJsonQueue> queues = gson.fromJson(bean, collectionType);
		
		for ( RabbitMQJsonQueue queue : queues) {
			double incomingd = 0;
			String incoming = "0,00";
			// Each rate is read in its own try block. If message_stats or a detail object is
			// missing, the default "0,00" and 0 stay in place. A rate of 2.5 is shown as "2,5",
			// and a real 0.0 rate is shown as "0,0".
			try {
				incomingd = queue.message_stats.publish_details.rate;
				incoming = Double.toString(incomingd);
				incoming = incoming.replace(".", ",");
			}catch (Exception e) {
			}
			
			double deliverd = 0;
			String deliver = "0,00";
			try {
				deliverd = queue.message_stats.deliver_details.rate;
				deliver = Double.toString(deliverd);
				deliver = deliver.replace(".", ",");
			}catch (Exception e) {
			}
			
			String ack = "0,00";
			double ackd = 0;
			try{
				ackd = queue.message_stats.ack_details.rate;
				ack = Double.toString(ackd);
				ack = ack.replace(".", ",");
			}catch (Exception e) {
			}
		
			String state = queue.state;
			
			// When all three rates are zero, the state becomes "idle", even if the listing reports
			// a different state.
			if ( incomingd == 0 && deliverd == 0 && ackd == 0 ) {
				state = "idle";
			}
				
			row = new LinkedHashMap<String, TelbetixObject>();
			row.put(table.getColumn(0).getCode(), new TelbetixObject(";;"+ queue.name)); 
			row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"+ state)); 
			row.put(table.getColumn(2).getCode(), new TelbetixObject(";;"+queue.messages_ready)); 
			row.put(table.getColumn(3).getCode(), new TelbetixObject(";;"+queue.messages_unacknowledged)); 
			row.put(table.getColumn(4).getCode(), new TelbetixObject(";;"+queue.messages)); 
			row.put(table.getColumn(5).getCode(), new TelbetixObject(";;"+incoming)); 
			row.put(table.getColumn(6).getCode(), new TelbetixObject(";;"+deliver)); 
			row.put(table.getColumn(7).getCode(), new TelbetixObject(";;"+ack)); 
			
			table.getRows().add(new Row(row));
		}
		
		return table;
	}
	
	/**
	 * Ids are split on single spaces, and empty tokens from repeated spaces are dropped. An id
	 * listed twice is reported once. Each id maps to "Unregistered", "OK"
	 * or "Not active".
	 */
	public Map<String,String> checkMicroserviceStatus(String microservices) {
		
		// The merge function keeps the first value for an id that appears twice. Both values come
		// from the same lookup, so which one is kept makes no difference.
		Map<String,String> r = Arrays.stream(microservices.split(" "))
		.filter(s -> null != s && !"".equals(s))
		.collect(Collectors.toMap(s -> s, s -> {
			
          String status = "Unregistered";
          MicroserviceRegistration reg = microserviceManager.getMicroservicesMap().get(s);
          
          if( null != reg ) {
        	  status = reg.getMicroserviceDef().isActive() ? "OK" : "Not active";
          }
          
          return status;

      }, (first, second) -> first));
		
		return r;
	}

	/**
	 * Fetches the start timestamp once with a FUN TIMESTAMP request to RESOURCE-MANAGER.in, then
	 * reuses it. If there is no response, the cache stays empty and the next call asks again.
	 */
	private String getTimeStamp() {
		
		if (timestamp == null || timestamp.isEmpty()) {
			GtwMessage gtwMessage = new GtwMessage();
			gtwMessage.setFrom(getMicroserviceDefinition().getUuid());
			gtwMessage.setRoutingKey("RESOURCE-MANAGER.in");
			PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, "TIMESTAMP");
			gtwMessage.setPayload(responsePayload);
			// request() is inherited and returns null when nothing answers. Only a non-null
			// response updates the cache.
			GtwMessage response = request(gtwMessage);
			if (response != null) {
				timestamp = response.getPayload().getValue();
			}	
		}
		
		return timestamp;
		
	}
	
	/**
	 * Works like getTimeStamp with the SESSIONCODE function. It keeps its own cache in
	 * sessionCode.
	 */
	private String getSessionCode() {
		
		if (sessionCode == null || sessionCode.isEmpty()) {
			GtwMessage gtwMessage = new GtwMessage();
			gtwMessage.setFrom(getMicroserviceDefinition().getUuid());
			gtwMessage.setRoutingKey("RESOURCE-MANAGER.in");
			PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, "SESSIONCODE");
			gtwMessage.setPayload(responsePayload);
			GtwMessage response = request(gtwMessage);
			if (response != null) {
				sessionCode = response.getPayload().getValue();
			}	
		}
		
		return sessionCode;
		
	}

	/**
	 * Adds the seven statistics columns in the order getStatistics and writeStatisticRow use for
	 * cells 0 to 6: time, incoming, consumed, outgoing, error, queue, and server time. It returns
	 * the same table it was given, after changing it.
	 */
	private TelbetixTable getStatisticColumn(TelbetixTable table) {
		Column column = null;
		
		column = new Column();
		column.setCode("TIME");
		column.setText("Timestamp");
		column.setTip("");
		column.setLun("30");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("IN");
		column.setText("Incoming");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");
		table.getColumnsMap().put(column.getCode(), column);		
		
		column = new Column();
		column.setCode("CONS");
		column.setText("Consumed");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");
		table.getColumnsMap().put(column.getCode(), column);	
		
		column = new Column();
		column.setCode("OUT");
		column.setText("Outgoing");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");
		table.getColumnsMap().put(column.getCode(), column);	
		
		column = new Column();
		column.setCode("ERR");
		column.setText("Error");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("QUEUE");
		column.setText("Actual queue");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");
		table.getColumnsMap().put(column.getCode(), column);
		
		// The server time column is numeric with the length "10;2". It holds the value divided by
		// 1000, with a comma as the decimal separator.
		column = new Column();
		column.setCode("EVTTIME");
		column.setText("Server time");
		column.setTip("");
		column.setLun("10;2");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");
		table.getColumnsMap().put(column.getCode(), column);
		
		return table;
		
	}

}
