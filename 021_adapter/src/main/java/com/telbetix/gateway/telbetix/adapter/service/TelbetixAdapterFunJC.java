/*
 * Routes a parsed message to one of six handlers, JC_00_00 through JC_00_05, chosen by its trimmed
 * Field3 code. It passes the service, message map and uID through unchanged and returns that
 * handler's XML. Each matched call is timed in milliseconds and logged at info level. Any other
 * code is reported through service.logInfo and answered with the XML from xmlUtils.getXmlNull.
 */
package com.telbetix.gateway.telbetix.adapter.service;

import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlUtils;

import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelbetixAdapterFunJC {
    @Inject
    public XmlUtils xmlUtils;
    @Inject
    private TelbetixAdapterFunJC00 jc00;
    @Inject
    private TelbetixAdapterFunJC01 jc01;
    @Inject
    private TelbetixAdapterFunJC02 jc02;
    @Inject
    private TelbetixAdapterFunJC03 jc03;
    @Inject
    private TelbetixAdapterFunJC04 jc04;
    @Inject
    private TelbetixAdapterFunJC05 jc05;

    private static final Logger LOGGER = LoggerFactory.getLogger(TelbetixAdapterFunJC.class);

    public String getXml(TelbetixAdapterService service, Map<String,String> mapMsg, String uID) {
        String typeFun = mapMsg.get("Field3");
        // Throws NullPointerException before any logging if Field3 is absent. Padding such as
        // "JC_00_03  " is removed so the comparison still matches.
        typeFun = typeFun.trim();
        // keyId only appears in the debug log and is never handed to a handler.
        String keyId = mapMsg.get("Field28");

        service.logDebug("Fun "+typeFun);
        service.logDebug("Write response keyed " + typeFun + " " + keyId);

        // This empty default is always replaced, either by a handler result or by the null-XML
        // fallback.
        String xml = "";
        long i1 = 0;
        long i2 = 0;
        // Codes are compared exactly and case-sensitively, in order, and the first match wins.
        if (typeFun.equals("JC_00_00")) {
            i1 = new Date().getTime();
            xml = jc00.getXml(service, mapMsg, uID);
            i2 = new Date().getTime();
            LOGGER.info("Time request to " + typeFun + " : "+(i2-i1));
        } else if (typeFun.equals("JC_00_01")) {
            i1 = new Date().getTime();
            xml = jc01.getXml(service, mapMsg, uID);
            i2 = new Date().getTime();
            LOGGER.info("Time request to " + typeFun + " : "+(i2-i1));
        } else if (typeFun.equals("JC_00_02")) {
            i1 = new Date().getTime();
            xml = jc02.getXml(service, mapMsg, uID);
            i2 = new Date().getTime();
            LOGGER.info("Time request to " + typeFun + " : "+(i2-i1));
        } else if (typeFun.equals("JC_00_03")) {
            i1 = new Date().getTime();
            xml = jc03.getXml(service, mapMsg, uID);
            i2 = new Date().getTime();
            LOGGER.info("Time request to " + typeFun + " : "+(i2-i1));
        } else if (typeFun.equals("JC_00_04")) {
            i1 = new Date().getTime();
            xml = jc04.getXml(service, mapMsg, uID);
            i2 = new Date().getTime();
            LOGGER.info("Time request to " + typeFun + " : "+(i2-i1));
        } else if (typeFun.equals("JC_00_05")) {
            i1 = new Date().getTime();
            xml = jc05.getXml(service, mapMsg, uID);
            i2 = new Date().getTime();
            LOGGER.info("Time request to " + typeFun + " : "+(i2-i1));
        } else {
            service.logInfo("Fun "+typeFun+" not supported!");
            xml = xmlUtils.getXmlNull(xmlUtils.ENCODING);
        }

        // Logs the full response at debug level, including the fallback XML for unsupported codes.
        LOGGER.debug("Response XML fun "+typeFun+" ---> "+xml);

        return xml;
    }
}
