/*
 * Serves data requests for the REST layer by turning a TelbetixWsFun template and a TelbetixObject
 * into a function string. The string is sent as a FUN message routed to AS400-CONNECTOR.in, and
 * the returned XML is parsed into a TelbetixTable and then a TelbetixDataStructureDTO. When the
 * microservice definition marks itself mocked, a bundled XML file replaces the remote call.
 * Gateway invoke requests are also accepted and dispatched on payload type, each handler answering
 * with a freshly constructed GtwMessage. Logging and outgoing requests go through the injected
 * service field.
 */
package com.telbetix.gateway.ws.rest.service;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceInterface;
import com.telbetix.service.dto.TelbetixDataStructureDTO;
import com.telbetix.service.dto.converter.TelbetixTable2DTOConverter;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.XMLToTelbetixTable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.eclipse.microprofile.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for GtwTelbetixWs
 */
public class TelbetixWsService extends MicroserviceImpl implements GtwMicroserviceInterface {

	@Inject
	TelbetixWsService service;

	@Inject
	Config config;

	@Inject
	CheckFileProperties checkFileProperties;

	private static final Logger LOGGER = LoggerFactory.getLogger(TelbetixWsService.class);


	/**
	 * Manage a micro-service invoke request, dispatching on the payload type.
	 * @param requestMsg the GTW message with invoke request
	 * @return the GTW message with response
	 */
	@Override
	public GtwMessage manageInvokeRequest(GtwMessage requestMsg) {
		PayloadObject payload = requestMsg.getPayload();

		GtwMessage response = null;
		// An unlisted payload type falls to the default branch, which also answers with a freshly
		// constructed message rather than failing.
		switch (payload.getType()) {
		case TXT:
			response = manageTxtRequest(requestMsg);
			break;
		case FUN:
			response = manageFunRequest(requestMsg);
			break;
		case EVT:
			response = manageEvtRequest(requestMsg);
			break;
		case NOT:
			response = manageNotRequest(requestMsg);
			break;
		case MAP:
			response = manageMapRequest(requestMsg);
			break;
		default:
			response = new GtwMessage();
		}

		return response;
	}

	/**
	 * Manage text requests
	 * @param requestMsg
	 * @return
	 */
	private GtwMessage manageTxtRequest(GtwMessage requestMsg) {

		GtwMessage response = new GtwMessage();

		return response;
	}

	/**
	 * Manage Telbetix function requests
	 *
	 * @param requestMsg
	 * @return
	 */
	private GtwMessage manageFunRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();

		return response;
	}

	/**
	 * Manage event requests
	 *
	 * @param requestMsg
	 * @return
	 */
	private GtwMessage manageEvtRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();

		return response;
	}

	/**
	 * Manage notification requests
	 *
	 * @param requestMsg
	 * @return
	 */
	private GtwMessage manageNotRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();

		return response;
	}

	/**
	 * Manage mapping data
	 *
	 * @param requestMsg
	 * @return
	 */
	private GtwMessage manageMapRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();

		return response;
	}

    /**
     * Retrieve data from remote AS400
     * @param gtwTelbetixWsFun
     * @param telbetixObject
     * @param filter
     * @return
     */
    public TelbetixDataStructureDTO retrieveData(TelbetixWsFun gtwTelbetixWsFun, TelbetixObject telbetixObject, String filter) {

    	service.logDebug("Retrieve data for TelbetixObject: " + telbetixObject + " filter: " + filter);
    	String xml = retrieveDataAsXML(gtwTelbetixWsFun, telbetixObject, filter);
    	// This anonymous DTO, whose type is null, is what callers receive when the remote call
    	// gives no XML, so they get an object instead of null.
    	TelbetixDataStructureDTO telbetixDataStructureDTO =  new TelbetixDataStructureDTO() {
    		private static final long serialVersionUID = 1L;

			@Override
    		public String getType() {
    			return null;
    		}
    	};

    	// Both null and the empty string count as no data. The empty string is also what getXmlFun
    	// returns when the request gets no response.
    	if (null != xml && !"".equals(xml)) {
    		TelbetixTable telbetixTable = createTable(xml);
    		telbetixDataStructureDTO = new TelbetixTable2DTOConverter().convert(telbetixTable);
    	}
		else {
			service.logError("No data from: " + gtwTelbetixWsFun.fun);
		}

    	return telbetixDataStructureDTO;
    }

    /**
     * XMl as string from remote AS400
     * @param gtwTelbetixWsFun
     * @param telbetixObject
     * @param filter
     * @return
     */
    public String retrieveDataAsXML(TelbetixWsFun gtwTelbetixWsFun, TelbetixObject telbetixObject, String filter) {

    	service.logDebug("Retrieve data for TelbetixObject: " + telbetixObject + " filter: " + filter);
    	String xml = "";
    	// Prepare function
		String fun = gtwTelbetixWsFun.buildFunction(telbetixObject.getCanonicalForm(), filter);
		// The function passed on holds the canonical form and the filter in the template's
		// placeholders, in that order, after buildFunction strips brackets and turns null into an
		// empty string. OAV_VALUES has one placeholder, so String.format leaves the filter unused.
		xml = invokeFunPost(fun);

		if (null == xml || "".equals(xml)) {
			service.logError("No data from: " + fun);
		}

    	return xml;
    }

	/**
	 * Invoke delegate
	 *
	 * @param fun
	 * @return
	 */
	private String invokeFunPost(String fun) {
		String response = "";
		// Mock mode is on only when the other value gtwMicroservice.mocked equals 1, ignoring
		// case. The same file is then returned whatever function was asked for.
		if ("1".equalsIgnoreCase(this.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.mocked"))) {
			response = getPathFromResourcesFolder("mocked-customers.xml");
		}
		else {
			response = getXmlFun(fun);
			// Only a null payload value inside a reply reaches this branch, since a missing reply
			// is already turned into an empty string by getXmlFun.
			if (response == null) {
				service.logWarning("Null payload from " + fun);
			}
		}
		return response;
	}

	private String getXmlFun(String fun) {

		// Execute fun

		Map<String, String> map = new HashMap<>();
		// The function string travels as a one-entry JSON object under the key FUN.EXEC,
		// serialized with Gson into the FUN payload.
		map.put("FUN.EXEC", fun);

		GtwMessage gtwMessage = new GtwMessage();

		gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey("AS400-CONNECTOR.in");

		PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, new Gson().toJson(map));
		gtwMessage.setPayload(responsePayload);
		// request returns the reply message or null. A null reply is logged and mapped to an empty
		// string, so callers see it as no data.
		GtwMessage response = service.request(gtwMessage);

		if (response == null){
			service.logWarning("Null response from " + fun);
			return "";
		}
		else {
			return response.getPayload().getValue();
		}
	}

	/**
	 * Create telbetixTable
	 *
	 * @param xml
	 * @return
	 */
	private TelbetixTable createTable(String xml) {

		TelbetixTable telbetixTable = null;

		// A reader that could not be built leaves the table null. Parse errors are logged rather
		// than thrown, so the caller may receive a null table.
		XMLEventReader eventReader = createXMLEventReader(xml);

		if (eventReader != null) {
			try {
				telbetixTable = XMLToTelbetixTable.toTelbetixTable(eventReader);
			} catch (XMLStreamException e) {
				service.logError(e);
			}
		}
		return telbetixTable;
	}

	/**
	 * Create an XML stream reader
	 * @param xml
	 * @return
	 */
	private XMLEventReader createXMLEventReader(String xml) {
		XMLEventReader eventReader = null;
		try {
			// The string is encoded explicitly as UTF-8 bytes rather than in the platform default,
			// and the parser reads those bytes as a stream.
			byte[] byteArray = xml.getBytes("UTF-8");
			InputStream is = new ByteArrayInputStream(byteArray);
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// External entity support is turned off, so an entity reference in the returned XML
			// does not pull in outside content while parsing.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			eventReader = inputFactory.createXMLEventReader(is);

		} catch (UnsupportedEncodingException e) {
			service.logError(e);
		} catch (XMLStreamException e) {
			service.logError(e);
		}
		return eventReader;
	}

	   /**
     * Read file content from resource folder
     * @param fileName
     * @return
     */
    private String getPathFromResourcesFolder(String fileName) {
        InputStream inputStream = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(fileName);
        String content = "";
        // Lines are rejoined with a backslash n, which normalises line endings and drops any final
        // newline. The reader decodes with the platform default charset, and try-with-resources
        // closes it together with the stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            content = reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException e) {
            service.logError(e);
        }
        return content;
    }

    /**
     * This method will override microservice configured logger
     */
    @Override
    public Logger getLogger() {
        // Returns this class's static logger instead of the one MicroserviceImpl would configure.
        return LOGGER;
    }
}
