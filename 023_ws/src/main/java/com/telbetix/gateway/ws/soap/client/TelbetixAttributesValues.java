/*
 * Command-line client that creates a proxy for the "attributevalues" SOAP service from its local
 * WSDL. It prints the XML returned by getAttributeValues for one sample code in each of the four
 * resource kinds.
 */
package com.telbetix.gateway.ws.soap.client;

import com.telbetix.gateway.ws.soap.TelbetixAttributeValuesService;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class TelbetixAttributesValues {
	
	public static void main(String[] args) throws Exception {
		
		java.net.URL url = new URL("http://localhost:8080/gtw-telbetix-ws/attributevalues?wsdl");
		// The local part must match serviceName on TelbetixAttributeValuesServiceImpl. The namespace
		// follows the same package-derived default.
		QName qname = new QName("http://soap.ws.gateway.telbetix.com/", "attributevalues");
		Service service = Service.create(url, qname);
		TelbetixAttributeValuesService telbetixAttributeValuesService = service.getPort(TelbetixAttributeValuesService.class);
		// The first argument must be a name ResourceTransformer.decode recognises, otherwise an
		// empty TelbetixObject is queried. The second argument becomes the code set on the decoded
		// object before the OAV_VALUES request.
		System.out.println("*** Attributes values for customer 'C0008' *** \n" + telbetixAttributeValuesService.getAttributeValues("customers", "C0008") + "\n");
		System.out.println("*** Attributes values for colleague 'COLL01' *** \n" + telbetixAttributeValuesService.getAttributeValues("colleagues", "COLL01") + "\n");
		System.out.println("*** Attributes values for supplier 'F0002' *** \n" + telbetixAttributeValuesService.getAttributeValues("suppliers", "F0002") + "\n");
		System.out.println("*** Attributes values for user 'USER01' *** \n" + telbetixAttributeValuesService.getAttributeValues("users", "USER01") + "\n");
	}
}
