/*
 * Receives gateway messages from the event dispatcher and forwards EVT and NOT payloads to the
 * AS400. Each payload is read from JSON into an event or a notice. It is then turned into a
 * function string by filling an A37TelbetixDispatcherFun template and appending an INPUT block
 * built from the data table, and run through the connector. Successful calls raise static counters
 * that the REST resource reads and resets, while an empty result hands the message back to
 * sendMessage. The other payload types get an empty response.
 */
package com.telbetix.gateway.a37.telbetix.dispatcher.service;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.google.gson.Gson;
import com.telbetix.gateway.a37.telbetix.dispatcher.connector.A37Connector;
import com.telbetix.gateway.commons.microservice.impl.EventDispatcherMicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.InvokeException;

import java.util.HashMap;
import java.util.Iterator;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event dispatcher microservice for A37 TelbeTix dispatcher module
 * <p>
 * This module work on two functions:
 * <ul>
 * <li>Forward a request with EVT type to AS400.</li>
 * <li>Forward a request with NOT type to AS400.</li>
 * </ul>
 */
public class A37TelbetixDispatcherEventService extends EventDispatcherMicroserviceImpl {

	@Inject
	A37Connector as400;
	private Gson gson = new Gson();

	public static final String FREE_TEXT_START = "_$_STXT_$_";
	public static final String FREE_TEXT_END = "_$_ETXT_$_";

	/**
	 * Static and updated under the class lock, so all instances share one count of successful
	 * AS400 calls.
	 */
	private static long consumed = 0;
	/**
	 * Holds the longest successful AS400 call in milliseconds since the last reset.
	 */
	private static long as400Time = 0;

	private A37TelbetixDispatcherService service;
	private static final Logger LOGGER = LoggerFactory.getLogger(A37TelbetixDispatcherEventService.class);

	/**
	 * Called by the dispatcher service during its init. The build methods call getProviderName on
	 * this reference, so it must be set before events are handled.
	 */
	public void setService(A37TelbetixDispatcherService service) {
		this.service = service;
	}

	@Override
	/**
	 * Initialize the module after the loading of the microservice default configurations from the 
	 * file properties.
	 * 
	 * @param gtwMicroserviceDef {@link GtwMicroserviceDef} Default microservice definition loaded from 
	 * the file properties
	 * @return always <code>true</code>
	 */
	public boolean postDispatcherInit(GtwMicroserviceDef gtwMicroserviceDef) {
		return true;
	}

	@Override
	public GtwMessage manageInvokeRequest(GtwMessage requestMsg) throws InvokeException {

		PayloadObject payload = requestMsg.getPayload();
		GtwMessage response = null;

		// TXT, FUN and MAP go to helpers that return an empty message, as does any other type.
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
		default:
			response = new GtwMessage();
			break;
		}

		return response;
	}

	private GtwMessage manageTxtRequest(GtwMessage requestMsg) {

		GtwMessage response = new GtwMessage();
		return response;
	}

	private GtwMessage manageFunRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();

		return response;

	}

	private GtwMessage manageEvtRequest(GtwMessage requestMsg) {
		String value = requestMsg.getPayload().getValue();
		// The payload value is the JSON form of an SPIIoTEvent. A null timestamp or quality
		// becomes an empty field in the function.
		SPIIoTEvent evt = gson.fromJson(value, SPIIoTEvent.class);
		HashMap<String, String> vEventDataTable = evt.getDataTable();
		String vSourceSubId = evt.getSourceSubId();
		Long vEventTimestamp = evt.getTimestamp();
		Integer vQuality = evt.getQuality();
		// "SE" and "SUB.A37" fill the first template group together with the source id, giving
		// 1(SE;SUB.A37;<sourceSubId>).
		String fun = buildEventFun("SE", "SUB.A37", vSourceSubId, vEventTimestamp, vQuality, vEventDataTable);
		GtwMessage response = invokeTelbetix(fun, requestMsg);

		return response;

	}

	private GtwMessage manageNotRequest(GtwMessage requestMsg) {

		String value = requestMsg.getPayload().getValue();
		SPIIoTNotice evt = gson.fromJson(value, SPIIoTNotice.class);
		HashMap<String, String> vDataTable = evt.getDataTable();
		String vSourceSubId = evt.getSourceSubId();
		Long vEventTimestamp = evt.getTimestamp();
		String vLevel = evt.getLevel();
		String vCode = evt.getCode();
		String fun = buildNoticeFun("SE", "SUB.A37", vSourceSubId, vEventTimestamp, vLevel, vCode, vDataTable);
		GtwMessage response = invokeTelbetix(fun, requestMsg);

		return response;

	}

	private GtwMessage invokeTelbetix(String fun, GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		String xml = "";
		long i = System.currentTimeMillis();
		long timestamp = requestMsg.getTimestamp();
		// Logs the gap between the message's own timestamp and the current time in milliseconds,
		// before the AS400 is called.
		logInfo("(A37DispatcherEventService) Time to dispatch event: " + fun + " --> " + (i - timestamp));
		// Only the value "0" makes a real call. Any other value takes the mocked branch, which
		// sleeps and returns an empty payload.
		if ("0".equalsIgnoreCase(getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.mocked"))) {
			long start = System.currentTimeMillis();
			xml = as400.invoke(fun);
			// The connector returns "" on any failure, so an empty result is treated as not
			// delivered.
			if (!xml.equals("")) {
				long stop = System.currentTimeMillis();
				logInfo("(A37DispatcherEventService) Time to invoke as400: " + fun + " --> " + (stop - start));
				// Uses the class lock because the counters are static. Calls of 120 ms and then 80
				// ms leave consumed at 2 and as400Time at 120.
				synchronized (A37TelbetixDispatcherEventService.class) {
					consumed++;
					if ((stop - start) > as400Time)
						as400Time = stop - start;
				}
			} else {
				logInfo("Event not sent to AS400 - back in the queue");
				// Marks the sender, then hands the original message to sendMessage for another
				// attempt.
				requestMsg.setFrom("A37-TELBETIX-DISPATCHER");
				sendMessage(requestMsg);
			}
		} else {
			LOGGER.info("Fun " + fun);
			// The mocked delay is gtwMicroservice.mockedsleep milliseconds. A missing or
			// non-numeric value throws NumberFormatException here.
			Long sleep = Long
					.parseLong(getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.mockedsleep"));
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers can still see it; the empty payload is
				// returned anyway.
				Thread.currentThread().interrupt();
			}
		}

		// In the mocked branch and after a resend, xml is still "", so the response carries an
		// empty TXT payload.
		PayloadObject responsePayload = new PayloadObject(PayloadType.TXT, xml);
		response.setPayload(responsePayload);
		return response;
	}

	private GtwMessage manageMapRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();
		return response;
	}

	private synchronized String buildEventFun(String aSourceTipo, String aSourcePar, String aSourceCod,
			Long aTimestamp, Integer aQuality, HashMap<String, String> aEventDataTable) {

		// Arguments fill the EVT_FWD slots in order. With timestamp 1700, provider P and quality 3
		// the result ends "4(I3;1;1700) 5(V3;LSE;P) 6(NP;;3) INPUT()".
		String vTimestampString = aTimestamp != null ? aTimestamp.toString() : "";
		String vQualityString = aQuality != null ? aQuality.toString() : "";
		String provider = service.getProviderName();
		String vFun = A37TelbetixDispatcherFun.EVT_FWD.buildFunction(aSourceTipo, aSourcePar, aSourceCod, vTimestampString,
				provider, vQualityString);

		// Imposta si campo input
		String vInputToAs400 = "";

		// Pairs follow HashMap iteration order, which is unspecified; {A=1, B=x(y)} gives MSG(A(1)
		// B(_$_STXT_$_x(y)_$_ETXT_$_)) in some order. A null table leaves the INPUT block empty.
		if (aEventDataTable != null) {
			Iterator<String> vKeys = aEventDataTable.keySet().iterator();
			while (vKeys.hasNext()) {
				String vKey = vKeys.next();
				String vValue = escapeEventDataValue(aEventDataTable.get(vKey));
				vInputToAs400 = vInputToAs400.concat(vKey + "(" + vValue + ")");
				if (vKeys.hasNext())
					vInputToAs400 = vInputToAs400.concat(" ");
			}

			vInputToAs400 = "MSG(" + vInputToAs400 + ")";
		}

		// Cuts the template just after "INPUT(" and closes it again, so the template's empty
		// INPUT() becomes INPUT(<built text>).
		int i = vFun.indexOf("INPUT(");
		vFun = vFun.substring(0, i + 6) + vInputToAs400 + ")";

		return vFun;
	}

	private synchronized String buildNoticeFun(String aSourceTipo, String aSourcePar, String aSourceCod,
			Long aTimestamp, String vLevel, String vCode, HashMap<String, String> aEventDataTable) {

		String vTimestampString = aTimestamp != null ? aTimestamp.toString() : "";
		String provider = service.getProviderName();
		String vFun = A37TelbetixDispatcherFun.NOT_FWD.buildFunction(aSourceTipo, aSourcePar, aSourceCod, vTimestampString,
				provider);

		String vLevelString = vLevel != null ? vLevel.toString() : "";
		String vCodeString = vCode != null ? vCode.toString() : "";

		// Imposta il campo input
		String vInputToAs400 = String.format("MSG(TYP(%s) COD(%s)", vLevelString, vCodeString);
		String vDat = "";
		if (aEventDataTable != null) {
			Iterator<String> vKeys = aEventDataTable.keySet().iterator();
			while (vKeys.hasNext()) {
				String vKey = vKeys.next();
				String vValue = escapeEventDataValue(aEventDataTable.get(vKey));
				vDat = vDat.concat(vKey + "(" + vValue + ")");
				if (vKeys.hasNext())
					vDat = vDat.concat(" ");
			}

			vDat = " DAT(" + vDat + ")";
		}
		// Closes the MSG( opened by the format. Level W, code 42 and {K=v} give MSG(TYP(W) COD(42)
		// DAT(K(v))), and a null table gives MSG(TYP(W) COD(42)).
		vInputToAs400 = vInputToAs400 + vDat + ")";

		int i = vFun.indexOf("INPUT(");
		vFun = vFun.substring(0, i + 6) + vInputToAs400 + ")";

		return vFun;
	}

	/**
	 * Wraps values that contain a parenthesis in the free-text markers so they do not break the
	 * nested parenthesis syntax. A null value passes through and is printed as "null" by the
	 * string concatenation.
	 */
	private String escapeEventDataValue(String aValue) {
		String vRet = aValue;
		if (aValue != null && (aValue.indexOf("(") > -1 || aValue.indexOf(")") > -1))
			vRet = FREE_TEXT_START.concat(aValue).concat(FREE_TEXT_END);
		return vRet;
	}

	@Override
	public Logger getLogger() {
		return LOGGER;
	}

	public void clearConsumed() {
		consumed = 0;
	}

	public long getConsumed() {
		return consumed;
	}

	public void clearAs400Time() {
		as400Time = 0;
	}

	public long getAs400Time() {
		return as400Time;
	}
}
