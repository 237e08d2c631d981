// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.datastructure.iotconnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plug-in's answer: key/value data (for example RESPONSE, *ERROR, STRINGAOUT). A null value is
 * stored as "", so that the answer can be copied into a Hashtable.
 */
public class IoTConnectorResponse {

	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public void addData(String key, String value) { properties.put(key, value == null ? "" : value); }

	public String getData(String key) { return properties.get(key); }

	/** A snapshot of the keys, in insertion order. */
	public Enumeration<String> getKeys() { return Collections.enumeration(new ArrayList<String>(properties.keySet())); }

	@Override
	public String toString() {
		return "IoTConnectorResponse" + properties;
	}
}
