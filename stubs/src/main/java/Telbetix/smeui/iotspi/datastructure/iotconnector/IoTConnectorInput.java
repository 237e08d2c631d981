// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.datastructure.iotconnector;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A request to a plug-in: the target subsection and key/value data (commands or variables). */
public class IoTConnectorInput {

	private String subId;
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public String getSubId() { return subId; }

	public void setSubId(String subId) { this.subId = subId; }

	public void addData(String key, String value) { properties.put(key, value); }

	public String getData(String key) { return properties.get(key); }

	/** The keys in insertion order (live view). */
	public Set<String> getKeys() { return properties.keySet(); }

	/** The live data map. */
	public Map<String, String> getPropertyTable() { return properties; }

	@Override
	public String toString() {
		return "IoTConnectorInput[" + subId + " " + properties + "]";
	}
}
