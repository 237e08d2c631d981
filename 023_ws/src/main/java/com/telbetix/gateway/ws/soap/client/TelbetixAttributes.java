/*
 * Command-line client that fetches the "attributes" WSDL from a local server and builds a dynamic
 * proxy for TelbetixAttributesService. It prints the XML returned by getAttributes for each of the
 * four resource names, first with an empty filter and then with a sample filter word.
 */
package com.telbetix.gateway.ws.soap.client;

import com.telbetix.gateway.ws.soap.TelbetixAttributesService;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class TelbetixAttributes {
	
	public static void main(String[] args) throws Exception {
		java.net.URL url = new URL("http://localhost:8080/gtw-telbetix-ws/attributes?wsdl");
		// This namespace is the JAX-WS default built from the reversed package
		// com.telbetix.gateway.ws.soap. The local part must equal the server's serviceName, or the
		// service lookup fails.
		QName qname = new QName("http://soap.ws.gateway.telbetix.com/", "attributes");
		Service service = Service.create(url, qname);
		// The proxy is bound to this interface's port in the WSDL. Each call below is a separate
		// SOAP request, and nothing catches failures, so the first exception ends main and the
		// remaining calls are not made.
		TelbetixAttributesService telbetixAttributesService = service.getPort(TelbetixAttributesService.class);
		System.out.println("*** All customers attributes *** \n" + telbetixAttributesService.getAttributes("customers", "") + "\n");
		System.out.println("*** All colleagues attributes *** \n" + telbetixAttributesService.getAttributes("colleagues", "") + "\n");
		System.out.println("*** All suppliers attributes *** \n" + telbetixAttributesService.getAttributes("suppliers", "") + "\n");
		System.out.println("*** All users attributes *** \n" + telbetixAttributesService.getAttributes("users", "") + "\n");
		// The second pass reuses the same resource names with a filter, which the server hands
		// unchanged to the OBJECTS_LIST request.
		System.out.println("*** All customers attributes containing 'Descrizione' *** \n" + telbetixAttributesService.getAttributes("customers", "Descrizione") + "\n");
		System.out.println("*** All colleagues attributes containing 'Numero' *** \n" + telbetixAttributesService.getAttributes("colleagues", "Numero") + "\n");
		System.out.println("*** All suppliers attributes containing 'Data' *** \n" + telbetixAttributesService.getAttributes("suppliers", "Data") + "\n");
		System.out.println("*** All users attributes containing 'Classe' *** \n" + telbetixAttributesService.getAttributes("users", "Classe") + "\n");
	}
}
