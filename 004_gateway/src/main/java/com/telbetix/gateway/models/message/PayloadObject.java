package com.telbetix.gateway.models.message;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Typed payload of a gateway message: text, JSON (EVT/NOT/MAP/REF) or a FUN string.
 */
@XmlRootElement
public class PayloadObject {

	private PayloadType type;
	private String value;

	public PayloadObject() {
	}

	public PayloadObject(PayloadType type, String value) {
		this.type = type;
		this.value = value;
	}

	public PayloadType getType() {
		return type;
	}

	public void setType(PayloadType type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return type + ":" + value;
	}
}
