/*
 * Holds six strings that describe a gateway session: its id, the user, device, environment,
 * password and server. Each is written through its own setter and stays null until set.
 */
package com.telbetix.gateway.resource.session;

/**
 * Session of a user logged in through AuthenticateService
 *
 */
public class GtwSession {

	private String session;
	private String user;
	private String device;
	private String environment;
	private String password;
	private String server;

	public void setSession(String session) {
		this.session = session;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setServer(String server) {
		this.server = server;
	}

}
