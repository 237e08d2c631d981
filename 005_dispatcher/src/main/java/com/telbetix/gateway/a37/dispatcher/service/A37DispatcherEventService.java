/*
 * A second microservice instance, derived from the dispatcher's definition, that consumes event
 * messages and turns each into an AS400 function call. init copies the definition, adds the suffix
 * _EVT to its uuid and binds it to its own .in key plus "#.a37". A37DispatcherService must call
 * init and then setService before events arrive, because building the function needs its provider
 * name. The count of real invokes and the longest invoke time are static, shared by all instances,
 * and read or reset through the REST resource.
 */
package com.telbetix.gateway.a37.dispatcher.service;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.google.gson.Gson;
import com.telbetix.gateway.a37.dispatcher.connector.A37Connector;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.InvokeException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A37DispatcherEventService extends MicroserviceImpl {

    @Inject
    A37Connector as400;

    private Gson gson = new Gson();
    
    /**
     * Wraps event values that contain parentheses so they cannot break the KEY(value) syntax of
     * the AS400 input.
     */
    public static final String FREE_TEXT_START = "_$_STXT_$_";
    public static final String FREE_TEXT_END = "_$_ETXT_$_";
    
    /**
     * Static and updated under the class lock, so every instance adds to the same totals.
     */
    private static long consumed = 0;
    private static long as400Time = 0;
    
    /**
     * Null until setService is called; forwardEventToDestination dereferences it to get the
     * provider name.
     */
    private A37DispatcherService service;
    
    private static final Logger LOGGER = LoggerFactory
            .getLogger(A37DispatcherEventService.class);

    /**
     * Deep copy made by a Gson JSON round trip, so changing uuid and bindings leaves the caller's
     * definition untouched; only fields Gson serializes survive.
     */
    private GtwMicroserviceDef cloneMicroserviceDef(GtwMicroserviceDef gtwMicroserviceDef) {
        // PERFORMANCE ... si potrebbe generare un clone a mano (!!!)
        String text = gson.toJson(gtwMicroserviceDef);
        GtwMicroserviceDef newObject = gson.fromJson(text, GtwMicroserviceDef.class);
        return newObject;
    }
    
    @Override
    public boolean init(GtwMicroserviceDef gtwMicroserviceDef) {
        GtwMicroserviceDef eventMicroserviceDef = cloneMicroserviceDef(gtwMicroserviceDef);
        // E.g. uuid "abc" becomes "abc_EVT", with binding keys "abc_EVT.in" and "#.a37".
        eventMicroserviceDef.setUuid(gtwMicroserviceDef.getUuid() + "_EVT");
        LinkedList<String> bindingKeys = new LinkedList<>();
        bindingKeys.add(eventMicroserviceDef.getUuid() + ".in");
        bindingKeys.add("#.a37");
        eventMicroserviceDef.setBindingKeys(bindingKeys);

        eventMicroserviceDef.setA37EventConsumer(true);
        // The result of the base init is ignored; this method always reports true.
        super.init(eventMicroserviceDef);

        return true;
    }
    
    public void setService(A37DispatcherService service) {
    	this.service = service;
    }

    /**
     * Only EVT payloads do work; TXT, FUN, MAP and any other type get an empty GtwMessage.
     */
    public GtwMessage manageInvokeRequest(GtwMessage requestMsg)
            throws InvokeException {
        PayloadObject payload = requestMsg.getPayload();
        
        GtwMessage response = null;
        switch (payload.getType()) {
            case TXT:   response = manageTxtRequest(requestMsg);
                        break;
            case FUN:   response = manageFunRequest(requestMsg);
                        break;
            case EVT:   response = manageEvtRequest(requestMsg);
                        break;
            case MAP:   response = manageMapRequest(requestMsg);
                        break;
            default:    response = new GtwMessage();
                        break;
        }
        return response;
    }

    private GtwMessage manageTxtRequest(GtwMessage requestMsg){
        GtwMessage response = new GtwMessage();
        return response;
    }

    private GtwMessage manageFunRequest(GtwMessage requestMsg){
        GtwMessage response = new GtwMessage();
        return response;
    }

    /**
     * Parses the payload value as a JSON SPIIoTEvent, builds the function string and either runs
     * it on AS400 or sleeps in mock mode. The reply carries the XML as a TXT payload, or "" when
     * mocked.
     */
    private GtwMessage manageEvtRequest(GtwMessage requestMsg) {
        GtwMessage response = new GtwMessage();
        String value = requestMsg.getPayload().getValue();

        SPIIoTEvent evt = (SPIIoTEvent) gson.fromJson(value, SPIIoTEvent.class);

        String vRet = null;
        HashMap<String, String> vEventDataTable = evt.getDataTable();

        String vSourceSubId = evt.getSourceSubId();
        Long vEventTimestamp = evt.getTimestamp();
        Integer vQuality = evt.getQuality();
        vRet = forwardEventToDestination("SE", "SUB.A37", vSourceSubId, vEventTimestamp, vQuality, vEventDataTable);
        String xml = "";
        long i = System.currentTimeMillis();
        // Logs the milliseconds elapsed since the request's own timestamp.
        logInfo("(A37DispatcherEventService) Time to dispatch event: " + vRet + " --> "
                + (i - requestMsg.getTimestamp()));
        // The literal "0" is on the left, so a missing gtwMicroservice.mocked value (null) selects
        // the mock branch; then a missing or non-numeric mockedsleep makes parseLong throw
        // NumberFormatException.
        if ("0".equalsIgnoreCase((String) getMicroserviceDefinition().getOtherValues()
                .get("gtwMicroservice.mocked"))) {
            long start = System.currentTimeMillis();
            xml = as400.invoke(vRet);
            long stop = System.currentTimeMillis();
            logInfo("(A37DispatcherEventService) Time to inoke as400: " + vRet + " --> "
                    + (stop - start));
            // The class lock guards the static counters. consumed counts only real invokes, and
            // as400Time keeps the maximum: after durations 120 and 80 it holds 120.
            synchronized (A37DispatcherEventService.class) {
                consumed++;
                if ((stop - start) > as400Time) {
                    as400Time = stop - start;
                }
            }
        } else {
            long sleep = Long.parseLong((String) getMicroserviceDefinition().getOtherValues()
                    .get("gtwMicroservice.mockedsleep"));
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException clears.
                Thread.currentThread().interrupt();
                logError(e);
            }
        }
        PayloadObject responsePayload = new PayloadObject(PayloadType.TXT, xml);
        response.setPayload(responsePayload);
        
        return response;
    }

    private GtwMessage manageMapRequest(GtwMessage requestMsg){
        GtwMessage response = new GtwMessage();
        return response;
    }

    /**
     * Builds the EVT_FWD function and replaces everything after "INPUT(" with the event data. Null
     * timestamp or quality become "". A table {T=21, S=a(b)} yields MSG(T(21)
     * S(_$_STXT_$_a(b)_$_ETXT_$_)), with key order taken from HashMap iteration. A null table
     * yields INPUT().
     */
    private synchronized String forwardEventToDestination(String aSourceTipo, String aSourcePar, String aSourceCod,
            Long aTimestamp, Integer aQuality, HashMap<String, String> aEventDataTable) {
        String vTimestampString = (aTimestamp != null) ? aTimestamp.toString() : "";
        String vQualityString = (aQuality != null) ? aQuality.toString() : "";

        // On first use this may send a request to the hub, and it repeats that until a name is
        // cached.
        String provider = service.getProviderName();
        String vFun = A37DispatcherFun.EVT_FWD.buildFunction(aSourceTipo, aSourcePar, aSourceCod, vTimestampString,
                provider, vQualityString);

        String vInputToAs400 = "";
        if (aEventDataTable != null) {
            Iterator<String> vKeys = aEventDataTable.keySet().iterator();
            while (vKeys.hasNext()) {
                String vKey = vKeys.next();
                String vValue = escapeEventDataValue(aEventDataTable.get(vKey));
                vInputToAs400 = vInputToAs400.concat(vKey + "(" + vValue + ")");
                if (vKeys.hasNext()) {
                    vInputToAs400 = vInputToAs400.concat(" ");
                }
            }
            vInputToAs400 = "MSG(" + vInputToAs400 + ")";
        }
        // trovo 'INPUT(' nel FUN e aggiunggo vInputToAs400
        int i = vFun.indexOf("INPUT(");
        vFun = vFun.substring(0, (i + 6)) + vInputToAs400 + ")";
        return vFun;
    }

    /**
     * Null and values without parentheses are returned unchanged; a value containing either "(" or
     * ")" is wrapped in the markers.
     */
    private String escapeEventDataValue(String aValue) {
        String vRet = aValue;
        if ((aValue != null) && ((aValue.indexOf("(") > -1) || (aValue.indexOf(")") > -1))) {
            vRet = FREE_TEXT_START.concat(aValue).concat(FREE_TEXT_END);
        }
        return vRet;
    }

	public void clearConsumed() {
		consumed = 0;	
	}
	
	/**
	 * Counts only events actually sent to AS400; mocked events are not included.
	 */
	public long getConsumed() {
		return consumed;
	}

	public void clearAs400Time() {
		as400Time = 0;	
	}
	
	public long getAs400Time() {
		return as400Time;
	}
    
    public Logger getLogger() {
        return LOGGER;
    }

}
