/*
 * Asks the configuration manager for microservice configurations over the gateway messaging layer
 * and turns its JSON replies into model objects. Each method builds a message for the
 * "CONFIG-MANAGER.in" routing key, stamps it with this service's own uuid, sends it through the
 * service chosen by the injected utilities and waits on the reply. getConfig fetches one
 * configuration by uuid, while getConfigurationsList fetches every configuration of a type as a
 * map.
 */
package com.telbetix.gateway.commons.config;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.utilities.Utilities;
import com.telbetix.gateway.models.config.ConfigReaderInterface;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/** Class implementing ConfigReaderInterface
 *
 *
 */
public class ConfigReaderImpl implements ConfigReaderInterface 
{
	/**
	 * Supplies the current microservice, used both for the sender uuid and to perform the
	 * request/reply exchange.
	 */
	@Inject
	Utilities utilities;

	/** getConfig method implementation
	 * 
	 */
	@Override
	public GtwMicroserviceConfig getConfig (ConfigType type, String uuid)
	{
	
		Map<String,String> parameters = new HashMap<String,String>();
		GtwMicroserviceConfig config = null;

		GtwMicroserviceDef def = utilities.selectService().getMicroserviceDefinition();

		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setRoutingKey("CONFIG-MANAGER.in");
		gtwMessage.setFrom(def.getUuid());

		switch (type)
		{
			case A37:
				// The key names the configuration type and the value is the wanted uuid; for A37
				// and uuid "abc" the payload becomes {"GTW.A37CONF":"abc"}.
				parameters.put("GTW.A37CONF", uuid);
				break;
			case A38:
				parameters.put("GTW.A38CONF", uuid);
				break;
		}

		PayloadObject responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(parameters));
		gtwMessage.setPayload(responsePayload);

		GtwMessage response = utilities.selectService().request(gtwMessage);
		String jsonConfig = (response != null && response.getPayload() != null) ? response.getPayload().getValue() : null;

		// When no reply or no payload arrives, jsonConfig is null and Gson then returns null, so
		// callers must handle a null config.
		config = new Gson().fromJson(jsonConfig, GtwMicroserviceConfig.class);

		return config;
	}

	/** getConfigurationsList method implementation
	 *
	 */
	@Override
	public Map<String, GtwMicroserviceConfig> getConfigurationsList(ConfigType type) 
	{
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(utilities.selectService().getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("CONFIG-MANAGER.in");

		PayloadObject responsePayload = null;

		switch (type)
		{
			case A37:
				// Here the payload carries a function name rather than data, telling the manager
				// which list to produce.
				responsePayload = new PayloadObject(PayloadType.FUN, "GTW.LISTCONF");
				break;
			case A38:
				responsePayload = new PayloadObject(PayloadType.FUN, "GTW.A38LIS");
				break;
		}

		gtwMessage.setPayload(responsePayload);				

		GtwMessage response = utilities.selectService().request(gtwMessage);
		Map<String, GtwMicroserviceConfig> map = new HashMap<String, GtwMicroserviceConfig>();

		// The map starts empty and is replaced only by a non-empty reply, so a missing answer
		// yields an empty map rather than null.
		if (response != null && response.getPayload() != null)
		{
			String a37list = response.getPayload().getValue();
			if (a37list != null && a37list.length() > 0)
			{
				// The TypeToken keeps the generic value type so Gson builds GtwMicroserviceConfig
				// values instead of plain maps.
				Type typeOfHashMap = new TypeToken<Map<String, GtwMicroserviceConfig>>() { }.getType();
				map = new Gson().fromJson(a37list, typeOfHashMap);
			}
		}
		return map;
	}
}
