/*
 * Exposes the "services" REST endpoints for the A37 and A38 configuration types, with four
 * operations for each: read one configuration, list all of them, delete all, and update all.
 * Single reads go through ConfigUtils.getConfig and lists through ConfigManager.getConfigsList,
 * and both are turned into JSON with Gson. Delete-all and update-all call the ConfigManager
 * wrappers, which start the work asynchronously and return an FBKData notice at once. The
 * transformer converts that notice to JSON, which is written straight to the servlet response.
 */
package com.telbetix.gateway.config.manager.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.telbetix.gateway.commons.api.AbstractResource;
import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.gateway.config.manager.service.ConfigManager;
import com.telbetix.gateway.config.manager.service.ConfigService;
import com.telbetix.gateway.config.manager.service.ConfigUtils;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("services")

public class GtwConfigResource extends AbstractResource{

	@Inject
	ConfigManager configManager;

	@Inject
	ConfigUtils configUtils;

	@Inject
	ConfigService service;

	@Inject
	DataTransformer transformer;

	private static final Logger LOGGER = LoggerFactory.getLogger(GtwConfigResource.class);


	
	// A37
	
	
	@Path("/a37configs/{id}")
	@GET
	@Produces("application/json")
	public String invokeA37(@PathParam("id") String id){

		// Looks up one A37 configuration by the path id. Gson turns a null result into the text
		// null instead of failing.
		GtwMicroserviceConfig config = configUtils.getConfig(id, "", false, ConfigType.A37); 

		Gson gson = new Gson();

		return gson.toJson(config);

	}

	@Path("/a37configs")
	@GET
	@Produces("application/json")
	public String invokeA37(){

		// The map is keyed by configuration id, so Gson writes it as a JSON object whose member
		// names are those ids.
		Map<String, GtwMicroserviceConfig> configs = configManager.getConfigsList(ConfigType.A37); 

		Gson gson = new Gson();

		return gson.toJson(configs);

	}


	@Path("/a37deleteAllConfigs")
	@GET
	public void deleteAllA37Configs(@Context HttpServletResponse responseHttp){
		// Status and content type are set before anything is written, because flushing the buffer
		// commits the response.
		responseHttp.setStatus(200);
		responseHttp.setContentType("application/json");
		try {
			// The wrapper returns as soon as the delete job is started, so this body only
			// announces the delete and does not report its outcome.
			responseHttp.getWriter().print(transformer.FBKToJson(configManager.deleteConfigurationsWrapper(ConfigType.A37)));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			// An IOException from getting or flushing the writer is logged with an empty message,
			// so the stack trace is the only context.
			responseHttp.setStatus(400);
			LOGGER.error("",e);
		}
	}

	@Path("/a37updateAllConfigs")
	@GET
	public void updateAllA37Configs(@Context HttpServletResponse responseHttp){
		responseHttp.setStatus(200);
		responseHttp.setContentType("application/json");
		try {
			// Same flow as the delete endpoint, but it starts the asynchronous rewrite of every
			// A37 configuration.
			responseHttp.getWriter().print(transformer.FBKToJson(configManager.writeConfigurationsWrapper(ConfigType.A37)));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(400);
			LOGGER.error("",e);
		}
	}


	
	// A38
	
	

	@Path("/a38configs/{id}")
	@GET
	@Produces("application/json")
	public String invokeA38(@PathParam("id") String id){

		GtwMicroserviceConfig config = configUtils.getConfig(id, "", false, ConfigType.A38); 

		Gson gson = new Gson();

		return gson.toJson(config);

	}

	@Path("/a38configs")
	@GET
	@Produces("application/json")
	public String invokeA38(){

		Map<String, GtwMicroserviceConfig> configs = configManager.getConfigsList(ConfigType.A38); 

		// Unlike the A37 list, this output is pretty-printed. The map is serialised, parsed back
		// into a JsonElement tree and serialised again with indentation.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JsonElement jsonElement = new JsonParser().parse(gson.toJson(configs));

		
		return gson.toJson(jsonElement);

	}


	@Path("/a38deleteAllConfigs")
	@GET
	public void deleteAllA38Configs(@Context HttpServletResponse responseHttp){
		responseHttp.setStatus(200);
		responseHttp.setContentType("application/json");
		try {
			responseHttp.getWriter().print(transformer.FBKToJson(configManager.deleteConfigurationsWrapper(ConfigType.A38)));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(400);
			LOGGER.error("",e);
		}
	}

	@Path("/a38updateAllConfigs")
	@GET
	public void updateAllA38Configs(@Context HttpServletResponse responseHttp){
		responseHttp.setStatus(200);
		responseHttp.setContentType("application/json");
		try {
			responseHttp.getWriter().print(transformer.FBKToJson(configManager.writeConfigurationsWrapper(ConfigType.A38)));
			responseHttp.flushBuffer();
		} catch (IOException e) {
			responseHttp.setStatus(400);
			LOGGER.error("",e);
		}
	}

}
