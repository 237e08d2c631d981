// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.datastructure.iotconnector;

import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** What a plug-in is initialised with: the section's key/value settings and its subsections. */
public class IoTConnectorConf {

	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	private final ArrayList<SubInterface> subs = new ArrayList<SubInterface>();

	public void addData(String key, String value) { properties.put(key, value); }

	public String getData(String key) { return properties.get(key); }

	/** The live settings map. */
	public Map<String, String> getPropertyTable() { return properties; }

	public void addSub(SubInterface sub) { subs.add(sub); }

	/** The live subsection list. */
	public ArrayList<SubInterface> getSubList() { return subs; }
}
