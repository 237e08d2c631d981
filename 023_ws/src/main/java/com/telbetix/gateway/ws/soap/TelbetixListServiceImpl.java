/*
 * Implements the list endpoint by mapping each operation to a fixed resource name and decoding it
 * through ResourceTransformer. The resulting TelbetixObject goes with the caller's filter to the
 * injected TelbetixWsService as an OBJECTS_LIST request, and the XML string it returns is passed
 * back unchanged.
 */
package com.telbetix.gateway.ws.soap;

import com.telbetix.gateway.ws.rest.service.TelbetixWsFun;
import com.telbetix.gateway.ws.rest.service.TelbetixWsService;
import com.telbetix.gateway.ws.utils.ResourceTransformer;

import it.smea.transformer.smeupobj.TelbetixObject;

import javax.inject.Inject;
import javax.jws.WebService;

/**
 * @see <a href=
 *      "http://localhost:8080/gtw-telbetix-ws/list?wsdl">http://localhost:8080/gtw-telbetix-ws/list?wsdl</a>
 */
@WebService(serviceName = "list", endpointInterface = "com.telbetix.gateway.ws.soap.TelbetixListService")
public class TelbetixListServiceImpl implements TelbetixListService {
	
	@Inject
	TelbetixWsService service;
	
	@Override
	public String getCustomers(final String filter) {
		// These literals must match the switch cases in ResourceTransformer.decode. A misspelt
		// name does not fail but queries an empty TelbetixObject.
		return list("customers", filter);
	}
	
	@Override
	public String getColleagues(final String filter) {
		return list("colleagues", filter);
	}
	
	@Override
	public String getSuppliers(final String filter) {
		return list("suppliers", filter);
	}
	
	@Override
	public String getUsers(final String filter) {
		return list("users", filter);
	}
	
	/**
	 * All four operations share this method and differ only in the resource literal. The filter is
	 * forwarded as given, so an empty string from a client reaches the service as empty, not null.
	 */
	private String list(String resource, String filter) {
		return service.retrieveDataAsXML(TelbetixWsFun.OBJECTS_LIST, getTelbetixObjectFromResource(resource), filter);
	}
	
	private TelbetixObject getTelbetixObjectFromResource(final String resource) {
		return ResourceTransformer.decode(resource);
	}
}
