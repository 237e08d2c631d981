/*
 * Mutable JAXB root bean describing one microservice: identity, url, routing key, a set of boolean
 * flags, a free string map and a list of binding keys. It holds no logic; each property is a plain
 * getter and setter pair, so values change only through those setters.
 */
package com.telbetix.gateway.models.microservice;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GtwMicroserviceDef {
	
	/**
	 * Flags start false except active and ready, which a fresh definition reports as true until
	 * set otherwise.
	 */
	private boolean configurated = false;
	private String uuid = null;
	private String url = null;
	
	private String routingKey = null;
	private boolean a37Plugin = false;
	private boolean a38Plugin = false;
	private boolean active = true;
	private boolean ready = true;
	private boolean external = false;
	private boolean delocalized = false;
	private boolean a37EventConsumer = false;
	
	//KK1,KK2, etc...
	private Map<String,String> otherValues = new HashMap<String,String>();
	
	//Monitored balancing exchanges
	private LinkedList<String> bindingKeys = new LinkedList<String>();
	
	/**
	 * Public no-argument constructor, which JAXB needs to build instances when unmarshalling.
	 */
	public GtwMicroserviceDef() {
		
	}

	public boolean isConfigurated() {
		return configurated;
	}

	public void setConfigurated(boolean configurated) {
		this.configurated = configurated;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRoutingKey() {
		return routingKey;
	}

	public void setRoutingKey(String routingKey) {
		this.routingKey = routingKey;
	}

	public boolean isA37Plugin() {
		return a37Plugin;
	}

	public void setA37Plugin(boolean a37Plugin) {
		this.a37Plugin = a37Plugin;
	}

	public boolean isA38Plugin() {
		return a38Plugin;
	}

	public void setA38Plugin(boolean a38Plugin) {
		this.a38Plugin = a38Plugin;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	/**
	 * Returns the stored list itself, so callers adding keys change this definition directly.
	 */
	@XmlElement(name = "bindingKeys")
	public LinkedList<String> getBindingKeys() {
		return bindingKeys;
	}

	/**
	 * Replaces the list reference; a null passed here is stored and later returned as null by the
	 * getter.
	 */
	public void setBindingKeys(LinkedList<String> bindingKeys) {
		this.bindingKeys = bindingKeys;
	}

	/**
	 * Like the binding keys, the map is returned by reference, so edits through it persist in this
	 * object.
	 */
	@XmlElement(name = "otherValues")
	public Map<String, String> getOtherValues() {
		return otherValues;
	}

	public void setOtherValues(Map<String, String> otherValues) {
		this.otherValues = otherValues;
	}

	public boolean isExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}
	
	public boolean isDelocalized() {
		return delocalized;
	}

	public void setDelocalized(boolean delocalized) {
		this.delocalized = delocalized;
	}

	public boolean isA37EventConsumer() {
		return a37EventConsumer;
	}

	public void setA37EventConsumer(boolean a37EventConsumer) {
		this.a37EventConsumer = a37EventConsumer;
	}

}
