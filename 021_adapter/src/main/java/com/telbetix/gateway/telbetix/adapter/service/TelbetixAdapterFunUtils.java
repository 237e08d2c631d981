/*
 * Helper routines for the adapter service that build gateway messages, send them through the
 * service's request call and read the replies. getXmlFunFromAS forwards a command string to the
 * AS400 connector queue. For the two recognised list-export prefixes, it parses the returned XML
 * and removes child elements whose Codice attribute is not among the configured section codes. The
 * provider name is fetched from the hub and kept in an instance field for later calls.
 * Configuration lookups go to the injected config reader.
 */
package com.telbetix.gateway.telbetix.adapter.service;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.config.ConfigReaderInterface;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TelbetixAdapterFunUtils {

	@Inject
	public XmlUtils xmlUtils;
	@Inject
	private ConfigReaderInterface configReader;
	/**
	 * Cached provider name, where empty means not fetched yet; getProviderName keeps asking the
	 * hub until a reply carries a non-null value.
	 */
	private String providerName = "";
	
	// UTILITIES
	public Document convertStringToDocument(TelbetixAdapterService service, String xmlStr) {
		
		SAXReader vReader = new SAXReader();
		try {
			// external entities and DTDs are not loaded
			vReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			vReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			vReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// A feature the parser rejects is only logged, and parsing still goes ahead.
			service.logError(e);
		}
		InputSource vSource = new InputSource(new StringReader(xmlStr));
		
		Document vDocument = null;
		try {
			// On a parse failure the error is logged and null is returned, so callers must check
			// for null, as getXmlFunFromAS does.
			vDocument = vReader.read(vSource);
		} catch (DocumentException e1) {
			service.logError(e1);
		}
		
		return vDocument;
	}
	
	
	public String getProviderName(TelbetixAdapterService service) {
		// A null reply, null payload or null value leaves the field empty, so the next call sends
		// the hub request again; nothing here locks, so concurrent first calls may each send one.
		if (providerName.isEmpty()) {
			GtwMessage gtwMessage = new GtwMessage();
			gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
			gtwMessage.setRoutingKey("HUB.in");
			PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, "PROVIDER.NAME");
			gtwMessage.setPayload(responsePayload);

			GtwMessage response = service.request(gtwMessage);
			 
			if (response != null && response.getPayload() != null && response.getPayload().getValue() != null) {
				providerName = response.getPayload().getValue();
			}
		}
		
		return providerName;
	}

	/**
	 * Returns the connector's raw reply text, or an empty string when there is no reply or no
	 * value; the section maps are read only when the command matches one of the two prefixes
	 * below.
	 */
	public String getXmlFunFromAS(TelbetixAdapterService service, String fun, Map<String,GtwMicroserviceDef> mapA37Sez, Map<String,GtwMicroserviceDef> mapA38Sez) {
		String xml= "";
		
		Map<String, String> map = new HashMap<String, String>();
		// The command travels as the JSON object {"FUN.EXEC": fun} inside a FUN payload.
		map.put("FUN.EXEC", fun);
		
		
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("AS400-CONNECTOR.in");
		PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, new Gson().toJson(map));
		gtwMessage.setPayload(responsePayload);
		 
        GtwMessage response = service.request(gtwMessage);
        
        if (response != null && response.getPayload() != null && response.getPayload().getValue() != null) {
        	xml = response.getPayload().getValue();
        }

        boolean a37 = false;
        boolean a38 = false;
        List<String> listSez = new  ArrayList<String>();
        
        // if it is an A37 request and there isn't AIA37 configured, it deletes all sezioni
        if(fun.startsWith("F(XML;LOA07_SE;LIS.EXP) 1(SE;GRU.A37;")) {
        	a37 = true;
    		listSez = getSez(ConfigType.A37,mapA37Sez);
        }
        
        // if it is an A38 request and there isn't AIA38 configured
        // it deletes all sezioni
        if(fun.startsWith("F(XML;LOA07_SE;LIS.EXP) 1(SE;GRU.A38;")) {
        	a38 = true;
        	listSez = getSez(ConfigType.A38,mapA38Sez);
        }
        	
        // When neither prefix matches, or the reply cannot be parsed, the text is returned exactly
        // as the connector sent it.
        if (a37 || a38) {
        	// if it is an A37 or A38 request
        	Document vTreeDoc = convertStringToDocument(service, xml);
    		if (vTreeDoc != null) {
    			// Only root children named Oggetto are visited, and only their direct child
    			// elements are tested against the code list.
    			ArrayList<Element> vGroupElList = new ArrayList<Element>(vTreeDoc.getRootElement().elements("Oggetto"));
				
    			Iterator<Element> vIterator = vGroupElList.iterator();
				
    			while (vIterator.hasNext()) {
    				Element vElement = vIterator.next();

    				// cycle through the elements of the source XML and remove THE SEZIONI (target XML) NOT IN LISTA SEZ
    				for (Object child : vElement.elements()) {
							Element vSezElement = (Element) child;			
							// A child without a Codice attribute is compared as the empty string.
							// Example: with sections A37-10 and A37-20, children coded 10 and 20
							// stay and one coded 30 is detached.
							if (!listSez.contains(vSezElement.attributeValue("Codice",""))) {
								vSezElement.detach();
					
							}			
					
						}
    				
    			}
    			// The pruned tree is serialised again and replaces the connector's text.
    			xml = vTreeDoc.asXML();
    		}
        }
		
				
		return xml;
	}
	
	/**
	 * Turns section map keys into bare codes by removing A37- or A38- to match the type, e.g. key
	 * A37-05 becomes 05; an empty map gives an empty list.
	 */
	private List<String> getSez(ConfigType type, Map<String,GtwMicroserviceDef> mapSez) {
		List<String> se = new  ArrayList<String>();
		
		if (mapSez.isEmpty())
			return se;
		
		String temp = "";
		for (Map.Entry<String, GtwMicroserviceDef> sez : mapSez.entrySet())
			if(!se.contains(sez.getKey())) {
				switch (type) {
				case A37:
					temp = sez.getKey().replaceAll("A37-", "");
					break;

				case A38:
					temp = sez.getKey().replaceAll("A38-", "");
					break;
				default:
					break;
				}
				se.add(temp);
			}
		return se;
	}
	
	
	/**
	 * Both plugin lookups ignore the service argument and ask the config reader for the fixed
	 * config type and the given section.
	 */
	public GtwMicroserviceConfig getA37PluginConfig(TelbetixAdapterService service, String section) {
		return configReader.getConfig(ConfigType.A37, section);

	}
	
	public GtwMicroserviceConfig getA38PluginConfig(TelbetixAdapterService service, String section) {
		return configReader.getConfig(ConfigType.A38, section);

	}
	
	
	/**
	 * Sends a FUN payload holding the method text to the queue named UUID plus .in, and returns
	 * whatever the service's request call returns.
	 */
	public GtwMessage getMessageFun(MicroserviceImpl service, String UUID, String method) {
		GtwMessage iotMessage = new GtwMessage();
		PayloadObject responsePayload = null;
		
		iotMessage = new GtwMessage();
		iotMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		iotMessage.setRoutingKey(UUID+".in");
		responsePayload = new PayloadObject(PayloadType.FUN, method);
		iotMessage.setPayload(responsePayload);

		
		return service.request(iotMessage);

	}
	
	/**
	 * Same as getMessageFun, but the parameters are JSON-encoded and sent as a MAP payload.
	 */
	public GtwMessage getMessageMap(MicroserviceImpl service, String UUID, Map<String,String> parameters) {
		
		GtwMessage iotMessage = new GtwMessage();
		PayloadObject responsePayload = null;
		
		iotMessage = new GtwMessage();
		iotMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		iotMessage.setRoutingKey(UUID+".in");
		responsePayload = new PayloadObject(PayloadType.MAP, new Gson().toJson(parameters));
		iotMessage.setPayload(responsePayload);
		
		return service.request(iotMessage);

	}
	
}
