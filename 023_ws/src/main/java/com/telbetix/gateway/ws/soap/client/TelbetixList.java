/*
 * Command-line client that creates a proxy for the "list" SOAP service from its local WSDL. It
 * prints the XML for each of the four list operations, first with an empty filter and then with a
 * sample filter.
 */
package com.telbetix.gateway.ws.soap.client;

import com.telbetix.gateway.ws.soap.TelbetixListService;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class TelbetixList {
	
	public static void main(String[] args) throws Exception {
		java.net.URL url = new URL("http://localhost:8080/gtw-telbetix-ws/list?wsdl");
		// The local part "list" must match TelbetixListServiceImpl's serviceName.
		QName qname = new QName("http://soap.ws.gateway.telbetix.com/", "list");
		Service service = Service.create(url, qname);
		TelbetixListService telbetixListService = service.getPort(TelbetixListService.class);
		// An empty filter is sent as an empty string, not null, and the server forwards it
		// unchanged to TelbetixWsService. The calls run in sequence, and the first exception stops
		// the rest.
		System.out.println("*** All colleagues *** \n" + telbetixListService.getColleagues("") + "\n");
		System.out.println("*** All customers *** \n" + telbetixListService.getCustomers("") + "\n");
		System.out.println("*** All suppliers *** \n" + telbetixListService.getSuppliers("") + "\n");
		System.out.println("*** All users *** \n" + telbetixListService.getUsers("") + "\n");
		System.out.println("*** Colleagues containing 'FRA' *** \n" + telbetixListService.getColleagues("FRA") + "\n");
		System.out.println("*** Customers containing 'rossi' *** \n" + telbetixListService.getCustomers("rossi") + "\n");
		System.out.println("*** Suppliers containing 'RO' *** \n" + telbetixListService.getSuppliers("RO") + "\n");
		System.out.println("*** Users containing 'auto' *** \n" + telbetixListService.getUsers("auto") + "\n");
	}
}
