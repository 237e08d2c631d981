package com.telbetix.gateway.models.microservice;

/**
 * A microservice could not handle an invoked message.
 */
public class InvokeException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvokeException() {
		super();
	}
}
