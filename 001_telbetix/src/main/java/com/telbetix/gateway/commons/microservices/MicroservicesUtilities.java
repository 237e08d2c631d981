package com.telbetix.gateway.commons.microservices;

import com.google.gson.Gson;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicroservicesUtilities {
	private static final Logger LOGGER 				 = LoggerFactory.getLogger(MicroservicesUtilities.class);
	
	
	/**
	 * Return true if GtwMicroserviceDef is an A37 Listener
	 * (E.g. its bindings keys contain an A37 bind key)
	 * 
	 * @param microservice
	 * @return boolean
	 */
	public static boolean isA37Listener(GtwMicroserviceDef microservice) {
		boolean result = false;
		for (String bindKey : microservice.getBindingKeys()) {
			// This is a case-insensitive substring match. An empty key list gives false.
			if (bindKey.toLowerCase().contains(".a37")) {
				result = true;
				break;
			}
		}		
		return result;
	}
	
	/**
	 * Check if GTW Hub de localized (hub and plugin are on different hosts)
	 * 
	 * @param hubUrl
	 * @param pluginUrl
	 * @return
	 */
	public static boolean isDelocalized(String hubUrl, String pluginUrl) {
		LOGGER.debug("Check delocalized - hubUrl: " + hubUrl);
		LOGGER.debug("Check delocalized - pluginUrl: " + pluginUrl);
		if (hubUrl == null || hubUrl.isEmpty()) {
			return false;
		}
		if (pluginUrl == null || pluginUrl.isEmpty()) {
			return false;
		}
		// A missing URL, or "localhost" anywhere in either URL, counts as not delocalized,
		// whatever the ports.
		if (hubUrl.toLowerCase().contains("localhost") || pluginUrl.toLowerCase().contains("localhost")) {
			return false;
		}
		try {
			URL url1 = new URL(hubUrl);
			URL url2 = new URL(pluginUrl);
			String ip1 = url1.getHost() + ":" + url1.getPort();
			String ip2 = url2.getHost() + ":" + url2.getPort();
			LOGGER.debug("Check delocalized - ip1: " + ip1);
			LOGGER.debug("Check delocalized - ip2: " + ip2);
			return !ip1.equals(ip2);
		} catch (Exception e) {
			// A malformed URL is logged and treated as not delocalized.
			LOGGER.error("", e);
			return false;
		}
	}
	
	// Clone a gtwtMicroservice
	public static GtwMicroserviceDef cloneMicroserviceDef(GtwMicroserviceDef gtwMicroserviceDef) {
		Gson gson = new Gson();
		// Deep copy by JSON round trip. Transient fields are not carried over.
		String text = gson.toJson(gtwMicroserviceDef);		
		GtwMicroserviceDef newObject = gson.fromJson(text, GtwMicroserviceDef.class);
		return newObject;
	}
}
