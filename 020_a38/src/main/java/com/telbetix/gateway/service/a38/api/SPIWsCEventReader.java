/*
 * Turns a JSON request body into the event interface that the sendevt endpoint takes as its
 * parameter. The container checks each parameter type with isReadable and, on a match, calls
 * readFrom, where Gson fills a private Event by field name.
 */
package com.telbetix.gateway.service.a38.api;

import Telbetix.smeui.wscspi.interaction.interfaces.SPIWsCEventInterface;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

/**
 * Reads the JSON body of POST services/sendevt, whose parameter is the interface
 * SPIWsCEventInterface: {"sourceSubId":..., "timestamp":..., "dataTable":{name: value}}.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class SPIWsCEventReader implements MessageBodyReader<SPIWsCEventInterface> {

	/** An event posted by a plug-in; the wrapper forwards it as JSON. */
	static class Event implements SPIWsCEventInterface {
		private String sourceSubId;
		private Long timestamp;
		/**
		 * Starts empty, so a body without dataTable gives an empty map rather than null; Gson
		 * replaces it when the key is present.
		 */
		private HashMap<String, String> dataTable = new HashMap<String, String>();

		@Override
		public String getSourceSubId() {
			return sourceSubId;
		}
	}

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Compares the exact class, so only a parameter declared as the interface itself is read
		// here, not an implementing class.
		return type == SPIWsCEventInterface.class;
	}

	@Override
	public SPIWsCEventInterface readFrom(Class<SPIWsCEventInterface> type, Type genericType, Annotation[] annotations,
			MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) {
		// Decodes the stream as UTF-8 whatever charset the request names.
		return new Gson().fromJson(new InputStreamReader(entityStream, StandardCharsets.UTF_8), Event.class);
	}
}
