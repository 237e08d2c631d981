/*
 * Finds this host's IP address and resolves the active MicroserviceImpl bean through CDI. getIp
 * logs through the service passed in, while selectService caches its choice in the service field,
 * so lookup runs only until a bean is found.
 */
package com.telbetix.gateway.commons.utilities;

import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;

import java.lang.annotation.Annotation;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;

import javax.enterprise.inject.Any;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;
import javax.enterprise.util.AnnotationLiteral;
import javax.inject.Inject;

public class Utilities {

	@Inject @Any 
	protected 	Instance<MicroserviceImpl> microservices;
	protected MicroserviceImpl service;

	/**
	 * This method provide the Ip of the first network Interface UP that is not a loopback.
	 * 
	 * @param service Microservice that calls the method.
	 * @return String Ip found.
	 */
	public String getIp(MicroserviceImpl service){
    	// Stays empty if no interface qualifies or the enumeration throws, so callers receive an
    	// empty string rather than null.
    	String ip = "";
    	try {
    		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface =(NetworkInterface) interfaces.nextElement();
                // The address kept is simply the first non-null one this interface reports, which
                // may be IPv4 or IPv6.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                	Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                	boolean ok = false;
                	while (addresses.hasMoreElements()) {
                		InetAddress addr = addresses.nextElement();
                		if (addr != null) {
                			service.logDebug(String.format("NetInterface: name [%s], ip [%s]", 
                					networkInterface.getDisplayName(), 
                					addr.getHostAddress()));
                			ip = addr.getHostAddress();
                			ok = true;
                			break;
                		}
                	}
                	// The inner break only leaves the address loop; this flag stops the interface
                	// loop too.
                	if (ok) break;
                }
            }
		} catch (Exception e) {
			// The service argument must be non-null, since it is used for logging here and above.
			service.logError(e);
		}
		return ip.trim();
	}

	/**
	 * This method retrieve the Microservice.
	 * 
	 * @return MicroserviceImpl Microservice related to instance.
	 */
	public MicroserviceImpl selectService(){
		
		// When the field was not injected (instance created outside CDI), the bean set is looked
		// up programmatically instead.
		if (microservices == null) microservices = CDI.current().select(MicroserviceImpl.class);

		// A null result is not cached, so later calls retry the lookup.
		if (service == null){
			Annotation defaultQualifier = new AnnotationLiteral<Default>() {
				private static final long serialVersionUID = 1L;
			};
			Instance<MicroserviceImpl> instance = microservices.select(defaultQualifier);
			if(!instance.isUnsatisfied()){
				// With several Default beans, the first one with a definition and non-empty config
				// properties wins; if none match, null is returned.
				if(instance.isAmbiguous()){
					Iterator<MicroserviceImpl> i = instance.iterator();
					while (i.hasNext()) {
						MicroserviceImpl microservice = i.next();
						if(microservice.getMicroserviceDefinition() != null &&
							microservice.getConfigSource() != null &&
							!microservice.getConfigSource().getProperties().isEmpty()){
							service = microservice;
							break;
						}
					}
				} else {
					service = instance.get();
				}
			} 
		}
		return service;
	}
}
