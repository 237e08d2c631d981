package com.telbetix.gateway.models.message;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Kind of a gateway message: request, response, or refused (undelivered).
 */
@XmlType (name = "messagetype")
@XmlEnum
public enum MessageType {

	@XmlEnumValue("REQ") REQ,
	@XmlEnumValue("RES") RES,
	@XmlEnumValue("REF") REF;

}
