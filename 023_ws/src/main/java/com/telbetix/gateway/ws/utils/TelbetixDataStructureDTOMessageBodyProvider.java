/*
 * Reads and writes a JAX-RS JSON entity with one shared Gson instance, always in UTF-8. Each
 * subclass supplies the DTO class through getDTOClass, which both the type checks and the
 * deserialization use.
 */
package com.telbetix.gateway.ws.utils;

import com.google.gson.Gson;
import com.telbetix.service.dto.TelbetixDataStructureDTO;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * JSON body (Gson) of a data structure DTO: the subclass names the DTO class that it reads and writes.
 */
@Produces("application/json")
public abstract class TelbetixDataStructureDTOMessageBodyProvider<T extends TelbetixDataStructureDTO>
		implements MessageBodyReader<T>, MessageBodyWriter<T> {

	private static final Gson GSON = new Gson();

	public abstract Class<T> getDTOClass();

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Accepts the DTO class and any subclass of it; every other entity type is left to other
		// providers.
		return getDTOClass().isAssignableFrom(type);
	}

	@Override
	public T readFrom(Class<T> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
		// The target class comes from getDTOClass, not from the type argument.
		return GSON.fromJson(new InputStreamReader(entityStream, StandardCharsets.UTF_8), getDTOClass());
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return getDTOClass().isAssignableFrom(type);
	}

	@Override
	public long getSize(T t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// -1 tells the JAX-RS runtime that the length is not known in advance.
		return -1;
	}

	@Override
	public void writeTo(T t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
		GSON.toJson(t, writer);
		// Flushed but not closed: the writer buffers characters, so without the flush the JSON
		// might not reach the entity stream, and the stream itself stays with the container.
		writer.flush();
	}
}
