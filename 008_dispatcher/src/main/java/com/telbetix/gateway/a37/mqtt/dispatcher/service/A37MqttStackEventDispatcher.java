/*
 * Concrete application-scoped A37StackEventDispatcher whose only addition is supplying its own
 * class logger to the base class.
 */
package com.telbetix.gateway.a37.mqtt.dispatcher.service;

import com.telbetix.gateway.commons.a37.A37StackEventDispatcher;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class A37MqttStackEventDispatcher  extends A37StackEventDispatcher {

	private static final Logger LOGGER = LoggerFactory.getLogger(A37MqttStackEventDispatcher.class);
	
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

}
