/*
 * Application-scoped A37StackEventDispatcher for the HTTP dispatcher; it adds only its own logger,
 * and all other behaviour comes from the inherited class.
 */
package com.telbetix.gateway.a37.http.dispatcher.service;

import com.telbetix.gateway.commons.a37.A37StackEventDispatcher;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class A37HttpStackEventDispatcher extends A37StackEventDispatcher {

  private static final Logger LOGGER = LoggerFactory.getLogger(A37HttpStackEventDispatcher.class);

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

}
