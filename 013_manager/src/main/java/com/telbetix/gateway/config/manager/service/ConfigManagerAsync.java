/*
 * Runs configuration writes and deletes on container threads through @Asynchronous, so callers
 * return before the work ends. A write for A37 or A38 goes to the matching ConfigUtils writer with
 * an empty string argument. A delete passes the service list from ConfigUtils to YamlUtils.
 */
package com.telbetix.gateway.config.manager.service;

import com.telbetix.gateway.config.manager.yamlUtils.YamlUtils;
import com.telbetix.gateway.models.config.ConfigType;

import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.inject.Inject;

@Stateless
public class ConfigManagerAsync {


	@Inject
	private ConfigService service;


	@Inject
	private ConfigUtils managerUtils;


	@Inject
	private YamlUtils yamlUtils;


	@Resource
	SessionContext context;



	@Asynchronous
	public Future<String> writeConfigurations(ConfigType type) {
		// Types other than A37 and A38 do nothing, yet still complete with the same "finish run"
		// text.
		switch(type){
		case A37:
			managerUtils.writeA37Configuration(type,"");
			break;
		case A38:
			managerUtils.writeA38Configuration(type,"");
			break;
		default:
			break;
		}

		// The string names ConfigManager, not this class. None of the shown callers read it.
		return new AsyncResult<>(ConfigManager.class.getSimpleName() + " writeConfiguration finish run");
	}


	@Asynchronous
	public void deleteConfigurations(ConfigType type) {

		yamlUtils.deleteConfigs(service, type, managerUtils.getServiceList());

	}


}
