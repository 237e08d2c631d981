/*
 * Fetches microservice configurations by sending a request message to the configuration manager
 * through the service chosen by Utilities, then decoding its JSON reply with Gson. getConfig asks
 * for one configuration by uuid, passing a JSON map payload. getConfigurationsList asks for every
 * configuration of a type, passing a function-name payload.
 */
package com.telbetix.gateway.commons.config;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigReaderImpl implements ConfigReaderInterface {
	@Inject
	Utilities utilities;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigReaderImpl.class);
	
	@Override
	public GtwMicroserviceConfig getConfig(ConfigType configType, String uuid) {
		LOGGER.debug("Get configuration " + configType  + " uuid " + uuid);
		// The selected service provides the sender uuid and also carries out the request.
		MicroserviceImpl service = utilities.selectService();
		LOGGER.debug("Get service " + service);
		Map<String, String> parameters = new HashMap<>();
		GtwMicroserviceConfig config = null; 
		GtwMicroserviceDef def = service.getMicroserviceDefinition();
		LOGGER.debug("Get configuration def " + def);
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setRoutingKey(ConfigHelper.CONFIG_UUID_CONFIG_MANAGER + ".in");
		gtwMessage.setFrom(def.getUuid());
		
		// Only A37 and A38 add a key; any other type sends the empty JSON object "{}".
		switch (configType) {
		case A37:
			parameters.put("GTW.A37CONF", uuid);
			break;
		case A38:
			parameters.put("GTW.A38CONF", uuid);			
			break;
		default:
			break;

		}
		String json = new Gson().toJson(parameters);
		LOGGER.debug("Get configuration json " + json);
		
		PayloadObject responsePayload = new PayloadObject(PayloadType.MAP, json);
		gtwMessage.setPayload(responsePayload);
		// A missing response or payload gives a null config.
		GtwMessage response = service.request(gtwMessage);
		LOGGER.debug("Get configuration response " + response);
		String jsonConfig = (response != null && response.getPayload() != null) ? response.getPayload().getValue() : null;
		LOGGER.debug("Get configuration jsonConfig " + jsonConfig);
		// Gson returns null for a null input, so a missing reply gives a null config here and no
		// exception.
		config = new Gson().fromJson(jsonConfig, GtwMicroserviceConfig.class); 		
		LOGGER.debug("Get configuration config " + config);
		return config;
	}

	@Override
	public Map<String, GtwMicroserviceConfig> getConfigurationsList(ConfigType configType) {
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(utilities.selectService().getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey(ConfigHelper.CONFIG_UUID_CONFIG_MANAGER + ".in");
		PayloadObject responsePayload = null;
		// For any type other than A37 or A38 the payload stays null, and the message is sent
		// without one.
		switch (configType) {
		case A37:
			responsePayload = new PayloadObject(PayloadType.FUN, "GTW.LISTCONF");
			break;
		case A38:
			responsePayload = new PayloadObject(PayloadType.FUN, "GTW.A38LIS");
			break;
		default:
			break;

		}
		gtwMessage.setPayload(responsePayload);
		GtwMessage response = utilities.selectService().request(gtwMessage);
		Map<String, GtwMicroserviceConfig> map = new HashMap<>();
		if (response != null && response.getPayload() != null) {			 
			String a37list = response.getPayload().getValue();
			// A null or empty reply value leaves the empty map, so callers get no entries rather
			// than null.
			if (a37list != null && a37list.length() > 0) {
				// The TypeToken keeps the generic value type, so the values are decoded as
				// GtwMicroserviceConfig and not as generic maps.
				Type typeOfHashMap = new TypeToken<Map<String, GtwMicroserviceConfig>>() { }.getType();
				map = new Gson().fromJson(a37list, typeOfHashMap);
			}
		}
		return map;
	}

}
