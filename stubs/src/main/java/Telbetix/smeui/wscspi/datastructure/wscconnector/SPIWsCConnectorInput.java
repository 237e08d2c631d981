// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.wscspi.datastructure.wscconnector;

import java.util.LinkedHashMap;
import java.util.Map;

/** A request to a web-service plug-in: the caller id and key/value parameters. */
public class SPIWsCConnectorInput {

	private String subId;
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public String getSubId() { return subId; }

	public void setSubId(String subId) { this.subId = subId; }

	public void addData(String key, String value) { properties.put(key, value); }

	public String getData(String key) { return properties.get(key); }

	/** The live parameter map. */
	public Map<String, String> getPropertyTable() { return properties; }

	@Override
	public String toString() {
		return "SPIWsCConnectorInput[" + subId + " " + properties + "]";
	}
}
