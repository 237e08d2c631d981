/*
 * Event-dispatching microservice that decodes EVT and NOT payloads from JSON and passes them to
 * the injected MQTT connector. postDispatcherInit configures the connector with the microservice
 * definition. It returns false only when no connector was injected. manageInvokeRequest switches
 * on the payload type. TXT, FUN, MAP and any other type yield an empty GtwMessage. EVT publishes
 * and returns an empty reply whatever the connector reports. NOT throws InvokeException when
 * registration reports false.
 */
package com.telbetix.gateway.a37.mqtt.dispatcher.service;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.google.gson.Gson;
import com.telbetix.gateway.a37.mqtt.dispatcher.connector.MqttConnectorImpl;
import com.telbetix.gateway.commons.microservice.impl.EventDispatcherMicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.InvokeException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A37MqttDispatcherEventService extends EventDispatcherMicroserviceImpl {

	/**
	 * One Gson instance serves all requests, for both event and notice decoding.
	 */
	private Gson gson = new Gson();
	private static final Logger LOGGER = LoggerFactory.getLogger(A37MqttDispatcherEventService.class);

	@Inject
	private MqttConnectorImpl connector;

	@Override
	public boolean postDispatcherInit(GtwMicroserviceDef gtwMicroserviceDef) {
		boolean result = false;

		if (connector != null) {
			// The connector's init result is ignored, so this reports true whenever a connector is
			// present.
			connector.init(gtwMicroserviceDef);
			result = true;
		}

		return result;
	}

	public GtwMessage manageInvokeRequest(GtwMessage requestMsg) throws InvokeException {
		PayloadObject payload = requestMsg.getPayload();

		GtwMessage response = null;

		// A null payload type makes the switch throw NullPointerException before any branch runs.
		switch (payload.getType()) {
		case TXT:
			response = this.manageTxtRequest(requestMsg);
			break;
		case FUN:
			response = this.manageFunRequest(requestMsg);
			break;
		case EVT:
			response = this.manageEvtRequest(requestMsg);
			break;
		case NOT:
			response = this.manageNotRequest(requestMsg);
			break;
		case MAP:
			response = this.manageMapRequest(requestMsg);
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
		GtwMessage response = new GtwMessage();
		String value = requestMsg.getPayload().getValue();
		// The payload value must be JSON for an SPIIoTEvent. A null value makes Gson return null,
		// and the toString on the next line would then throw.
		SPIIoTEvent evt = gson.fromJson(value, SPIIoTEvent.class);
		this.getLogger().info("REG_EVT: " + evt.toString());
		// The publish result is discarded, so a failed publish still returns the same empty reply
		// as a successful one.
		connector.registerEvent(evt);
		return response;
	}

	private GtwMessage manageNotRequest(GtwMessage requestMsg) throws InvokeException {

		GtwMessage response = new GtwMessage();
		String value = requestMsg.getPayload().getValue();
		SPIIoTNotice not = gson.fromJson(value, SPIIoTNotice.class);

		this.getLogger().info("REG_NOT: " + not.toString());

		// Unlike events, a false result here is turned into an InvokeException for the caller.
		boolean result = connector.registerNotice(not);
		if (!result) {
			throw new InvokeException();
		}

		return response;
	}

	private GtwMessage manageMapRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();

		return response;
	}

	public Logger getLogger() {
		return LOGGER;
	}

}
