package com.telbetix.gateway.models.config;

/**
 * One plug-in configuration: its id and its section.
 */
public class GtwMicroserviceConfig {

	private String id;
	private Sez sez;

	public GtwMicroserviceConfig() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Sez getSez() {
		return sez;
	}

	public void setSez(Sez sez) {
		this.sez = sez;
	}
}
