/*
 * Routes one parsed message to a handler chosen by its trimmed Field3 code, passes the service,
 * message map and uID through unchanged, and returns that handler's XML string. Each matched call
 * is timed in milliseconds and logged. An unrecognised code is logged through the service and
 * answered with the XML from xmlUtils.getXmlNull. Only injected collaborators are held, so calls
 * share no per-request state.
 */
package com.telbetix.gateway.telbetix.adapter.service;

import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlUtils;

import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelbetixAdapterFunJA {
    @Inject
    public XmlUtils xmlUtils;
    @Inject
    private TelbetixAdapterFunJA24 ja24;
    @Inject
    private TelbetixAdapterFunJA46 ja46;
    @Inject
    private TelbetixAdapterFunJA51 ja51;
    @Inject
    private TelbetixAdapterFunJA52 ja52;

    private static final Logger LOGGER = LoggerFactory.getLogger(TelbetixAdapterFunJA.class);

    public String getXml(TelbetixAdapterService service, Map<String,String> mapMsg, String uID) {
        String typeFun = mapMsg.get("Field3");
        // A missing Field3 makes trim throw NullPointerException. Trimming lets a padded code such
        // as " JA_00_24 " still match "JA_00_24".
        typeFun = typeFun.trim();
        // keyId only feeds the debug log line below and is not passed to any handler.
        String keyId = mapMsg.get("Field28");

        service.logDebug("Fun "+typeFun);
        service.logDebug("Write response keyed " + typeFun + " " + keyId);

        String xml = "";
        long i1 = 0;
        // i1 and i2 are wall-clock milliseconds, so start 1000 and end 1042 log an elapsed time of
        // 42.
        long i2 = 0;
        if (typeFun.equals("JA_00_24")) {
            i1 = new Date().getTime();
            xml = ja24.getXml(service, mapMsg, uID);
            i2 = new Date().getTime();
            LOGGER.info("Time request to " + typeFun + " : "+(i2-i1));
        } else if (typeFun.equals("JA_00_51")) {
            i1 = new Date().getTime();
            xml = ja51.getXml(service, mapMsg, uID);
            i2 = new Date().getTime();
            LOGGER.info("Time request to " + typeFun + " : "+(i2-i1));
        } else if ( typeFun.equals("JA_00_52") ) {
            i1 = new Date().getTime();
            xml = ja52.getXml(service, mapMsg, uID);
            i2 = new Date().getTime();
            LOGGER.info("Time request to " + typeFun + " : "+(i2-i1));
        } else if ( typeFun.equals("JA_00_46")) {
            i1 = new Date().getTime();
            xml = ja46.getXml(service, mapMsg, uID);
            i2 = new Date().getTime();
            LOGGER.info("Time request to " + typeFun + " : "+(i2-i1));
        } else {
            service.logInfo("Fun "+typeFun+" not supported!");
            xml = xmlUtils.getXmlNull(xmlUtils.ENCODING);
        }

        LOGGER.debug("Response XML fun "+typeFun+" ---> "+xml);

        return xml;
    }
}
