/*
 * Declares the RPC-style SOAP list contract, with one operation for each resource kind (customers,
 * colleagues, suppliers, users), each taking a filter string and returning a String.
 */
package com.telbetix.gateway.ws.soap;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * @see <a href=
 *      "http://localhost:8080/gtw-telbetix-ws/list?wsdl">http://localhost:8080/gtw-telbetix-ws/list?wsdl</a>
 */
@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface TelbetixListService {
	
	@WebMethod
	public String getCustomers(final String filter);
	
	@WebMethod
	public String getColleagues(final String filter);
	
	@WebMethod
	public String getSuppliers(final String filter);
	
	@WebMethod
	public String getUsers(final String filter);

}
