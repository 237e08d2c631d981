/*
 * Stateless facade used by both the REST resource and the message service. The write and delete
 * wrappers hand the work to ConfigManagerAsync and return at once with an FBKData that holds one
 * INFO message with code 50. getConfigsList reads the configurations of a type through YamlUtils
 * and indexes them by id.
 */
package com.telbetix.gateway.config.manager.service;

import com.telbetix.gateway.config.manager.yamlUtils.YamlUtils;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.fbk.FBKData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.inject.Inject;

@Stateless
public class ConfigManager {

	@Inject
	private ConfigService service;


	@Inject
	private ConfigManagerAsync managerAsync;


	@Inject
	private YamlUtils yamlUtils;


	@Resource
	SessionContext context;




	/**
	 * The Future returned by the asynchronous call is discarded. Failures in the job therefore
	 * never reach this reply, which only says the update is starting.
	 */
	public FBKData writeConfigurationsWrapper(ConfigType type){
		managerAsync.writeConfigurations(type);
		FBKData fbk = new FBKData();
		List<TelbeTixMessage> messages = new ArrayList<>();
		// The fixed text, mode TN and gravity INFO are the only information the caller receives.
		TelbeTixMessage message = new TelbeTixMessage(50, "INFO", "All plugins are going to update", "");
		message.setMode(TelbeTixMessage.Mode.TN);
		message.setGravity(TelbeTixMessage.Gravity.INFO);
		messages.add(message);
		fbk.setMessages(messages);
		return fbk;
	}



	public FBKData deleteConfigurationsWrapper(ConfigType type){
		managerAsync.deleteConfigurations(type);
		FBKData fbk = new FBKData();
		List<TelbeTixMessage> messages = new ArrayList<>();
		TelbeTixMessage message = new TelbeTixMessage(50, "INFO", "All plugins are going to delete", "");
		message.setMode(TelbeTixMessage.Mode.TN);
		message.setGravity(TelbeTixMessage.Gravity.INFO);
		messages.add(message);
		fbk.setMessages(messages);
		return fbk;
	}



	public Map<String, GtwMicroserviceConfig> getConfigsList(ConfigType type){

		// A HashMap keyed by getId: when two configurations share an id, the later one in the
		// YamlUtils list replaces the earlier, and the output order is not preserved.
		Map<String, GtwMicroserviceConfig> listConfigs = new HashMap<String, GtwMicroserviceConfig>();

		List<GtwMicroserviceConfig> listConfigsA = yamlUtils.getConfigurations(service, type);

		for (GtwMicroserviceConfig config : listConfigsA){
			listConfigs.put(config.getId(), config);
		}


		return listConfigs;

	}



}
