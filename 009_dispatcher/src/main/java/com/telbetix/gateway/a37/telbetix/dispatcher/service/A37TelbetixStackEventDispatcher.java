/*
 * Reuses the shared stack event dispatcher as an application-scoped bean, changing only the logger
 * that its messages go to.
 */
package com.telbetix.gateway.a37.telbetix.dispatcher.service;

import com.telbetix.gateway.commons.a37.A37StackEventDispatcher;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class A37TelbetixStackEventDispatcher extends A37StackEventDispatcher {

	private static final Logger LOGGER = LoggerFactory.getLogger(A37TelbetixStackEventDispatcher.class);

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

}
