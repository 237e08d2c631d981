package com.telbetix.gateway.ws.soap;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * RPC-style contract, served by TelbetixAttributeValuesServiceImpl under the name "attributevalues".
 */
@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface TelbetixAttributeValuesService {
	
	@WebMethod
	public String getAttributeValues(final String resource, final String code);

}
