/*
 * Exposes two GET endpoints under /api: a ping that always answers OK, and a create call that
 * reads its query parameters, stops with status 400 and a JSON message at the first missing or
 * invalid one, and otherwise passes them all to TemplateCreatorManager. The manager's boolean
 * result becomes status 200 with message OK or status 400 with message Error. Every create reply,
 * good or bad, is written by buildResponse as a JSON object with a single Message field.
 */
package com.telbetix.gateway.template.creator.api;

import com.telbetix.gateway.template.creator.model.ConfigType;
import com.telbetix.gateway.template.creator.service.TemplateCreatorManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api")
public class TemplateCreatorResource {
	
	@Inject @ConfigProperty(name="microservice_name") private String microservice_name;

	private static final Logger LOGGER = LoggerFactory.getLogger(TemplateCreatorResource.class);
	
	@Inject
	TemplateCreatorManager manager;
	
	@Path("/ping")
	@GET
	public String getname() {
		return "OK";
	}

	
	/**
	 * Parameters are checked in a fixed order, so a request missing several of them is told only
	 * about the first. The method writes the response itself and returns void, so each early
	 * return must come right after a buildBadRequest call.
	 */
	@Path("/create")
	@GET
	public void createTemplate(@Context HttpServletRequest requestHttp, @Context HttpServletResponse responseHttp) {
				

		String group = requestHttp.getParameter("group");
		if (group == null) {
			buildBadRequest(responseHttp, "Parametro group obbligatorio");
			return;
		}
		

		String artifact = requestHttp.getParameter("artifact");
		if (artifact == null) {
			buildBadRequest(responseHttp, "Parametro artifact obbligatorio");
			return;
		}
		

		String version= requestHttp.getParameter("version");
		if (version == null) {
			buildBadRequest(responseHttp, "Parametro version obbligatorio");
			return;
		}
		
		String external= requestHttp.getParameter("external");
		if (external == null) {
			buildBadRequest(responseHttp, "Parametro external obbligatorio");
			return;
		}
		
		ConfigType type = null;
		String typeService= requestHttp.getParameter("type");
		if (typeService == null) {
			buildBadRequest(responseHttp, "Parametro typeService obbligatorio");
			return;
		} else {
			try {
				// Enum.valueOf matches constant names exactly and case-sensitively: type=A37 is
				// accepted, while a37 or A39 throws IllegalArgumentException and gets the
				// invalid-type reply.
				type = Enum.valueOf(ConfigType.class, typeService);
			} catch (IllegalArgumentException e) {
				buildBadRequest(responseHttp, "Parametro type non valido");
				return;
			}
		}
		
		String serviceversion = requestHttp.getParameter("serviceversion");
		if (serviceversion == null) {
			buildBadRequest(responseHttp, "Parametro serviceversion obbligatorio");
			return;
		} 
		
		// typecreation is optional; a missing value becomes the empty string, which the manager
		// treats like any value other than P.
		String typeCreation= requestHttp.getParameter("typecreation");
		if (typeCreation == null) {
			typeCreation = "";
		} 
		
		boolean ok = manager.createTemplate(group, artifact, version, external, type, serviceversion, typeCreation);
		
		String resp = "";
		
		// A failed build and a rejected parameter both end in status 400; only the Message text
		// tells them apart.
		if(ok) {
			responseHttp.setStatus(200);
			resp = "OK";
		}
		else {
			responseHttp.setStatus(400);
			resp = "Error";
		}
		
		responseHttp.setContentType("application/json; charset=UTF-8");

		buildResponse(responseHttp, resp);
	}
	



	/**
	 * Status and content type are set before buildResponse writes and flushes the body, because
	 * headers can no longer change once the buffer is flushed.
	 */
	private void buildBadRequest(HttpServletResponse responseHttp, String resp) {
		responseHttp.setStatus(400);
		responseHttp.setContentType("application/json; charset=UTF-8");
		buildResponse(responseHttp, resp);
	}

	private void buildResponse(HttpServletResponse responseHttp, String resp) {
		try {

			PrintWriter printout;
			printout = responseHttp.getWriter();
			JSONObject JObject = new JSONObject();
			// The reply body has the form {"Message": resp}. An IOException from the writer is
			// only logged, and the client keeps whatever status was already set.
			JObject.put("Message", resp);

			printout.print(JObject);
			responseHttp.flushBuffer();

		} catch (IOException e) {
			LOGGER.error("",e);
		}
	}
	
}
