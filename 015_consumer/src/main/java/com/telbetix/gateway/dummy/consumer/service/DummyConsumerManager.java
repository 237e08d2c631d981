/*
 * Keeps received messages keyed by event id so that a later HTTP query can confirm that an event
 * arrived.
 */
package com.telbetix.gateway.dummy.consumer.service;

import com.telbetix.gateway.models.message.GtwMessage;

import java.util.TreeMap;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class DummyConsumerManager {

    /**
     * Static, so every instance shares one map; each method locks on it because TreeMap is not
     * thread-safe.
     */
    private static TreeMap<String, GtwMessage> EVENT_MAP = new TreeMap<>();

    private static final Logger LOGGER = LoggerFactory.getLogger(DummyConsumerManager.class);

    /**
     * Overwrites any message already stored under the same id and always reports success.
     */
    public boolean addEventToMap(String eventId, GtwMessage message) {
        synchronized (EVENT_MAP) {
            EVENT_MAP.put(eventId, message);
        }
        LOGGER.info("Event id " + eventId + " is stored");
        return true;
    }

    public GtwMessage getEventId(String eventId){
        synchronized (EVENT_MAP) {
            return EVENT_MAP.get(eventId);
        }
    }

    public void clearEventMap(){
        synchronized (EVENT_MAP) {
            EVENT_MAP.clear();
        }
    }

}
