/*
 * Exposes REST endpoints under services. Each endpoint turns a resource name from the URL into a
 * TelbetixObject through ResourceTransformer, then asks TelbetixWsService for the matching data
 * structure. Every route is offered as both GET and POST, and both verbs call the same private
 * helper with the same query values, so their behaviour cannot differ. Three lookups exist: a
 * plain object list, the attribute list of a resource, and the values of one attribute chosen by
 * code.
 */
package com.telbetix.gateway.ws.rest.api;

import com.telbetix.gateway.commons.api.AbstractResource;
import com.telbetix.gateway.ws.rest.service.TelbetixWsFun;
import com.telbetix.gateway.ws.rest.service.TelbetixWsService;
import com.telbetix.gateway.ws.utils.ResourceTransformer;
import com.telbetix.service.dto.TelbetixDataStructureDTO;

import it.smea.transformer.smeupobj.TelbetixObject;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

@Path("services")
public class GtwTelbetixWsResource extends AbstractResource {

	/**
	 * Injected by the container; all six endpoints reach the backend only through this service.
	 */
	@Inject
	TelbetixWsService service;

	@GET
	@Path("/list/{resource}")
	public TelbetixDataStructureDTO listGET(@PathParam("resource") String resource, @QueryParam("filter") String filter) {
		// An absent filter query parameter arrives here as null. buildFunction in TelbetixWsFun
		// turns null arguments into an empty string before formatting, so a missing filter leaves
		// that placeholder blank.
		return list(resource, filter);
	}

	@POST
	@Path("/list/{resource}")
	public TelbetixDataStructureDTO listPOST(@PathParam("resource") String resource, @QueryParam("filter") String filter) {
		return list(resource, filter);
	}

	@GET
	@Path("/list/attributes/{resource}")
	public TelbetixDataStructureDTO attributesGET(@PathParam("resource") String resource,
			@QueryParam("filter") String filter) {
		return attributes(resource, filter);
	}

	@POST
	@Path("/list/attributes/{resource}")
	public TelbetixDataStructureDTO attributesPOST(@PathParam("resource") String resource,
			@QueryParam("filter") String filter) {
		return attributes(resource, filter);
	}

	@GET
	@Path("/list/attributevalues/{resource}")
	public TelbetixDataStructureDTO attributeValuesGET(@PathParam("resource") String resource,
			@QueryParam("code") String code) {
		return attributeValues(resource, code);
	}

	@POST
	@Path("/list/attributevalues/{resource}")
	public TelbetixDataStructureDTO attributeValuesPOST(@PathParam("resource") String resource,
			@QueryParam("code") String code) {
		return attributeValues(resource, code);
	}

	private TelbetixDataStructureDTO list(String resource, String filter) {
		TelbetixObject telbetixObject = getTelbetixObjectFromResource(resource);
		TelbetixDataStructureDTO telbetixDataStructureDTO = service.retrieveData(TelbetixWsFun.OBJECTS_LIST, telbetixObject,
				filter);
		return telbetixDataStructureDTO;
	}

	private TelbetixDataStructureDTO attributes(String resource, String filter) {
		// The new object mixes three decodings: its type comes from the fixed resource name
		// attributes, its parameter from the requested resource's type, and its code from the
		// requested resource's parameter. The resource is decoded twice, once per value taken from
		// it.
		String tipo = getTelbetixObjectFromResource("attributes").getTipo();
		String parametro = getTelbetixObjectFromResource(resource).getTipo();
		String codice = getTelbetixObjectFromResource(resource).getParametro();
		TelbetixObject telbetixObject = new TelbetixObject(tipo, parametro, codice);
		TelbetixDataStructureDTO telbetixDataStructureDTO = service.retrieveData(TelbetixWsFun.OBJECTS_LIST, telbetixObject,
				filter);
		return telbetixDataStructureDTO;
	}

	private TelbetixDataStructureDTO attributeValues(String resource, String code) {
		TelbetixObject telbetixObject = getTelbetixObjectFromResource(resource);
		// The code from the query string replaces the decoded object's code. The OAV_VALUES
		// function gets no filter, so only the object's canonical form fills its single
		// placeholder.
		telbetixObject.setCodice(code);
		TelbetixDataStructureDTO telbetixDataStructureDTO = service.retrieveData(TelbetixWsFun.OAV_VALUES, telbetixObject, null);
		return telbetixDataStructureDTO;
	}

	private TelbetixObject getTelbetixObjectFromResource(String resource) {
		return ResourceTransformer.decode(resource);
	}


}
