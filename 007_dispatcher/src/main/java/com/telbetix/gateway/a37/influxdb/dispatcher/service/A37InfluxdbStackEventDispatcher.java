/*
 * An application-scoped A37StackEventDispatcher that adds nothing but its own logger, which the
 * base class reaches through getLogger.
 */
package com.telbetix.gateway.a37.influxdb.dispatcher.service;

import com.telbetix.gateway.commons.a37.A37StackEventDispatcher;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class A37InfluxdbStackEventDispatcher extends A37StackEventDispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(A37InfluxdbStackEventDispatcher.class);

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

}
