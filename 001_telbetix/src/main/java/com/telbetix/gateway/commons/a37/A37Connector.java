package com.telbetix.gateway.commons.a37;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

/**
 * Destination of the A37 events and notices of an event dispatcher (HTTP, InfluxDB, MQTT).
 */
public interface A37Connector {

	public boolean init(GtwMicroserviceDef gtwMicroserviceDef);

	public boolean registerEvent(SPIIoTEvent event);

	public boolean registerNotice(SPIIoTNotice notice);

	public default boolean destroy() {
		return true;
	}
}
