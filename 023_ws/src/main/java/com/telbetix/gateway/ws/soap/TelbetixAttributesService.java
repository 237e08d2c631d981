/*
 * Declares the RPC-style SOAP contract for listing a resource's attributes, optionally narrowed by
 * a filter string, with the result returned as a String.
 */
package com.telbetix.gateway.ws.soap;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * @see <a href=
 *      "http://localhost:8080/gtw-telbetix-ws/attributes?wsdl">http://localhost:8080/gtw-telbetix-ws/attributes?wsdl</a>
 */
@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface TelbetixAttributesService {
	
	@WebMethod
	public String getAttributes(final String resource, final String filter);

}
