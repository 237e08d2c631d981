/*
 * Answers the SOAP getAttributeValues call by decoding the resource name through
 * ResourceTransformer, setting the requested code on the resulting TelbetixObject and asking the
 * injected TelbetixWsService for OAV_VALUES data, which comes back as an XML string.
 */
package com.telbetix.gateway.ws.soap;

import com.telbetix.gateway.ws.rest.service.TelbetixWsFun;
import com.telbetix.gateway.ws.rest.service.TelbetixWsService;
import com.telbetix.gateway.ws.utils.ResourceTransformer;

import it.smea.transformer.smeupobj.TelbetixObject;

import javax.inject.Inject;
import javax.jws.WebService;

@WebService(serviceName = "attributevalues", endpointInterface = "com.telbetix.gateway.ws.soap.TelbetixAttributeValuesService")
public class TelbetixAttributeValuesServiceImpl implements TelbetixAttributeValuesService {
	
	@Inject
	TelbetixWsService service;
	
	@Override
	public String getAttributeValues(final String resource, final String code) {
		return attributeValues(resource, code);
	}
	
	private String attributeValues(String resource, String code) {
		TelbetixObject telbetixObject = getTelbetixObjectFromResource(resource);
		telbetixObject.setCodice(code);
		// Unlike the list and attributes calls, this request passes null as the filter, and an
		// unrecognised resource still reaches the service carrying only the code.
		return service.retrieveDataAsXML(TelbetixWsFun.OAV_VALUES, telbetixObject, null);
	}
	
	private TelbetixObject getTelbetixObjectFromResource(final String resource) {
		return ResourceTransformer.decode(resource);
	}
}
