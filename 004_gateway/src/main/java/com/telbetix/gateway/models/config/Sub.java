/*
 * Plain bean for one sub-section of a plug-in configuration: an id and a name, two further text
 * settings, and three holders for its variable rows, message rows and method rows. Every field
 * starts null until its setter is called, so code reading getConf, getMessage or getMethod must
 * allow for null when a holder was never set.
 */
package com.telbetix.gateway.models.config;

/**
 * A sub-section of a plug-in configuration, with its variables, messages and methods.
 */
public class Sub {

	private String id;
	private String name;
	private String evtPol;
	private String evtTTL;
	private SubConf conf;
	private SubMessage message;
	private SubMethod method;

	public Sub() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEvtPol() {
		return evtPol;
	}

	public void setEvtPol(String evtPol) {
		this.evtPol = evtPol;
	}

	public String getEvtTTL() {
		return evtTTL;
	}

	public void setEvtTTL(String evtTTL) {
		this.evtTTL = evtTTL;
	}

	public SubConf getConf() {
		return conf;
	}

	public void setConf(SubConf conf) {
		this.conf = conf;
	}

	public SubMessage getMessage() {
		return message;
	}

	public void setMessage(SubMessage message) {
		this.message = message;
	}

	public SubMethod getMethod() {
		return method;
	}

	public void setMethod(SubMethod method) {
		this.method = method;
	}
}
