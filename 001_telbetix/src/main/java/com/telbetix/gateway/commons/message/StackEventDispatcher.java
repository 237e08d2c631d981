package com.telbetix.gateway.commons.message;

import com.telbetix.gateway.commons.a37.A37StackEventDispatcher;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Typed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The A37 stack event dispatcher as an application-scoped bean: the bootstrap and the events
 * resource share the queue it starts. It is a bean of its own type only, so that a service injecting
 * A37StackEventDispatcher gets its own subclass.
 */
@ApplicationScoped
@Typed(StackEventDispatcher.class)
public class StackEventDispatcher extends A37StackEventDispatcher {

	private static final Logger LOGGER = LoggerFactory.getLogger(StackEventDispatcher.class);

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}
}
