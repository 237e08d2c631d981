/*
 * Message bean passed between microservices, annotated for JAXB so that it maps to and from a
 * document through its getters and setters. It carries the sender, the routing key, a correlation
 * id, the message kind and a typed payload. Timestamp and TTL are nullable Longs. The mandatory
 * flag defaults to false, and the int quality defaults to 0.
 */
package com.telbetix.gateway.models.message;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Message exchanged between the microservices through the hub, as JSON over HTTP and RabbitMQ.
 */
@XmlRootElement
public class GtwMessage {

	private String from;
	private String routingKey;
	private String correlationId;
	private MessageType messageType;
	private PayloadObject payload;
	private Long timestamp;
	private Long TTL;
	private boolean mandatory = false;
	private int quality;

	/**
	 * JAXB needs this no-argument constructor to build instances when it reads a message.
	 */
	public GtwMessage() {
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getRoutingKey() {
		return routingKey;
	}

	public void setRoutingKey(String routingKey) {
		this.routingKey = routingKey;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public PayloadObject getPayload() {
		return payload;
	}

	public void setPayload(PayloadObject payload) {
		this.payload = payload;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public Long getTTL() {
		return TTL;
	}

	public void setTTL(Long TTL) {
		this.TTL = TTL;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	/**
	 * Text carried by the payload, e.g. the reason of a refused message.
	 */
	public String getMessage() {
		// Yields null rather than throwing when no payload has been set.
		return payload == null ? null : payload.getValue();
	}

	@Override
	public String toString() {
		// Timestamp, TTL, mandatory and quality are left out of this text, so two messages
		// differing only in those fields print alike.
		return "GtwMessage [from=" + from + ", routingKey=" + routingKey + ", correlationId=" + correlationId
				+ ", messageType=" + messageType + ", payload=" + payload + "]";
	}
}
