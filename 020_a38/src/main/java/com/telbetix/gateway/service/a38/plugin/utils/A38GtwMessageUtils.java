/*
 * Turns a plugin connector response into a GtwMessage whose MAP payload is a JSON object of rows
 * keyed "0", "1", and so on. A non-empty free-text response becomes the single row {"*FREE":
 * text}. Otherwise each data-table row is copied in iteration order. A null response gives "{}".
 */
package com.telbetix.gateway.service.a38.plugin.utils;

import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorResponse;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utils to create a GtwMessage response from plugin execution
 */
public class A38GtwMessageUtils {
		
	/**
	 * Convert a SPIWsCConnectorResponse to a GtwMessage
	 */
	public static GtwMessage buildMessageFromPluginResponse(SPIWsCConnectorResponse connOutput) {
		// A LinkedHashMap keeps insertion order, so the JSON lists the rows in index order.
		Map<String, Map<String,String>> connResponse = new LinkedHashMap<String, Map<String,String>>();
		if (connOutput!=null) {
			if (connOutput.getFreeResponse()!=null && !connOutput.getFreeResponse().isEmpty()) {
				LinkedHashMap<String, String> freeValue = new LinkedHashMap<String, String>();
				freeValue.put("*FREE", connOutput.getFreeResponse());
				connResponse.put("0", freeValue);
			}
			else {
				Iterator<HashMap<String, String>> it = connOutput.getDataTable().iterator();
				int i=0;
				while (it.hasNext()) {
					// Keys are the zero-based row position as text: two rows give
					// {"0":{...},"1":{...}}.
					connResponse.put(""+i, it.next());
					i++;
				}
			}
		}
		
		GtwMessage response = new GtwMessage();
		String jsonString = new Gson().toJson(connResponse, new TypeToken<Map<String, Map<String,String>>>() {}.getType());
		PayloadObject responsePayload = new PayloadObject(PayloadType.MAP,  jsonString);
		response.setPayload(responsePayload);
		
		return response;
	}

}
