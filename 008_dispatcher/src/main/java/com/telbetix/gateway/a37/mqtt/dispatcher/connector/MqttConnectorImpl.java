/*
 * Publishes gateway events as JSON to a single MQTT topic using the Paho blocking client. init
 * only reads the broker address, credentials, topic and disconnect flag from the definition's
 * other values and creates in-memory persistence. No connection opens until the first
 * registerEvent, which connects lazily through connectToBroker and reuses the same client
 * afterwards. destroy disconnects, closes and clears the client, so a later publish builds a new
 * one.
 */
package com.telbetix.gateway.a37.mqtt.dispatcher.connector;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.telbetix.gateway.commons.a37.A37Connector;
import com.telbetix.gateway.commons.a37.A37Utilities;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttConnectorImpl implements A37Connector {
	private static final Logger LOGGER = LoggerFactory.getLogger(MqttConnectorImpl.class);
	public static final String ENCODING = "UTF-8";
	private String brokerIP;
	private String brokerPort;
	private String user;
	private String password;
	private String topic;
	/**
	 * Raw configuration text. Only a case-insensitive "true" makes each publish drop the
	 * connection; any other value or null keeps it open.
	 */
	private String disconnect;

	private MemoryPersistence memoryPersistence;
	private MqttClient mqttClient;

	@Override
	public boolean init(GtwMicroserviceDef microserviceDef) {

		brokerIP = microserviceDef.getOtherValues().get("gtwMicroservice.mqtt.brokerIP");
		brokerPort = microserviceDef.getOtherValues().get("gtwMicroservice.mqtt.brokerPort");
		user = microserviceDef.getOtherValues().get("gtwMicroservice.mqtt.user");
		password = microserviceDef.getOtherValues().get("gtwMicroservice.mqtt.password");
		topic = microserviceDef.getOtherValues().get("gtwMicroservice.mqtt.topic");
		disconnect = microserviceDef.getOtherValues().get("gtwMicroservice.mqtt.disconnect");

		memoryPersistence = new MemoryPersistence();
		return true;
	}

	/**
	 * Returns true at once when the client is already connected. Otherwise it builds fresh options
	 * and connects, creating the client only if none exists yet. A client left over from an
	 * earlier disconnect is reconnected and keeps its first client id.
	 */
	private boolean connectToBroker() {

		boolean result = false;

		if ((mqttClient != null) && mqttClient.isConnected()) {
			result = true;
		} else {

			MqttConnectOptions options = new MqttConnectOptions();

			// A password is applied only together with a non-empty user name, so a password
			// configured without a user is ignored.
			if ((user != null) && (user.length() > 0)) {
				options.setUserName(user);
				if (password != null) {
					options.setPassword(password.toCharArray());
				}
			}

			String serverURI = "tcp://" + brokerIP + ":" + brokerPort;
			// A new id is generated on every attempt but is used only when the client is first
			// created on the next lines.
			String clientId = MqttAsyncClient.generateClientId();

			try {
				if (mqttClient == null) {
					mqttClient = new MqttClient(serverURI, clientId, memoryPersistence);
				}
				mqttClient.connect(options);
				result = true;
			} catch (MqttException e) {
				e.printStackTrace();
				LOGGER.error("Cannot connect to MQTT Broker");
			}
		}

		return result;
	}

	@Override
	public boolean registerNotice(SPIIoTNotice iotspiNotice) {
		throw new RuntimeException("Not implemented yet");
	}

	@Override
	public synchronized boolean registerEvent(SPIIoTEvent iotspiEvent) {
		boolean result = false;

		String messageText = A37Utilities.evtToJson(iotspiEvent);
		try {
			if (connectToBroker()) {
				// The JSON text is sent as UTF-8 bytes.
				MqttMessage message = new MqttMessage(messageText.getBytes(ENCODING));
				mqttClient.publish(topic, message);
				// Optionally drop the connection after each publish
				if ("true".equalsIgnoreCase(disconnect)) {
					// After this disconnect the next registerEvent reconnects through
					// connectToBroker with the same client object.
					this.mqttClient.disconnect();
				}
				result = true;
			} else {
				result = false;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
			LOGGER.error("Cannot register A37 event in MQTT broker", e);
		}
		return result;
	}

	@Override
	public boolean destroy() {
		// Calling destroy before any publish has created a client is a no-op that still reports
		// success.
		if (this.mqttClient == null) {
			return true;
		}
		try {
			if (this.mqttClient.isConnected()) {
				this.mqttClient.disconnect();
			}
			this.mqttClient.close();
		} catch (MqttException e) {
			e.printStackTrace();
		}
		this.mqttClient = null;
		return true;
	}


}
