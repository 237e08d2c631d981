/*
 * Enumerates the ten payload kinds a gateway message can carry, bound by JAXB under the XML type
 * name payloadtype.
 */
package com.telbetix.gateway.models.message;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType (name = "payloadtype")
@XmlEnum
public enum PayloadType {
	
	// Each XML value is spelled exactly as its constant name.
	@XmlEnumValue("TXT") TXT, 
	@XmlEnumValue("FUN") FUN, 
	@XmlEnumValue("EVT") EVT, 
	@XmlEnumValue("PNG") PNG, 
	@XmlEnumValue("MAP") MAP, 
	@XmlEnumValue("LOG") LOG, 
	@XmlEnumValue("MSG") MSG,
	@XmlEnumValue("K10") K10,
	@XmlEnumValue("K11") K11,
	@XmlEnumValue("NOT") NOT;
	
}
