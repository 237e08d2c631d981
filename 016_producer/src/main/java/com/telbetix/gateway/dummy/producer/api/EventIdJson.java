/*
 * Carries one eventId string, bound to and from a JSON body through the no-argument constructor
 * and the bean accessors.
 */
package com.telbetix.gateway.dummy.producer.api;

/**
 * JSON body of produceEvent: {"eventId":"..."}.
 */
public class EventIdJson {

  private String eventId;

  public EventIdJson() {
  }

  public String getEventId() {
    return eventId;
  }

  public void setEventId(String eventId) {
    this.eventId = eventId;
  }
}
