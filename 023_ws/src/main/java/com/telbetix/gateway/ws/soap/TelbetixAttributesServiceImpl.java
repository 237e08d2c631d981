/*
 * Serves getAttributes under the service name "attributes". It builds a TelbetixObject from the
 * tipo of the canonical "attributes" object plus the tipo and parametro of the requested resource,
 * then asks the injected TelbetixWsService for an OBJECTS_LIST as XML, passing the caller's filter
 * through.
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
 *      "http://localhost:8080/gtw-telbetix-ws/attributes?wsdl">http://localhost:8080/gtw-telbetix-ws/attributes?wsdl</a>
 */
@WebService(serviceName = "attributes", endpointInterface = "com.telbetix.gateway.ws.soap.TelbetixAttributesService")
public class TelbetixAttributesServiceImpl implements TelbetixAttributesService {
	
	@Inject
	TelbetixWsService service;
	
	@Override
	public String getAttributes(final String resource, final String filter) {
		return attributes(resource, filter);
	}
	
	private String attributes(String resource, String filter) {
		// The type slot always comes from the fixed "attributes" entry, whatever resource is asked
		// for, while the resource's own tipo and parametro move into the parameter and code slots.
		// For "customers", the new object is (attributes tipo, customers tipo, customers
		// parametro).
		String type = getTelbetixObjectFromResource("attributes").getTipo();
		String parameter = getTelbetixObjectFromResource(resource).getTipo();
		String code = getTelbetixObjectFromResource(resource).getParametro();
		TelbetixObject telbetixObject = new TelbetixObject(type, parameter, code);
		return service.retrieveDataAsXML(TelbetixWsFun.OBJECTS_LIST, telbetixObject, filter);
	}
	
	private TelbetixObject getTelbetixObjectFromResource(final String resource) {
		return ResourceTransformer.decode(resource);
	}
}
