/*
 * Lists the two template types; the resource maps its type parameter onto one of them by exact
 * constant name.
 */
package com.telbetix.gateway.template.creator.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="configtype")
@XmlEnum
public enum ConfigType {
	@XmlEnumValue("A37")
	A37,
	@XmlEnumValue("A38")
	A38;

}
