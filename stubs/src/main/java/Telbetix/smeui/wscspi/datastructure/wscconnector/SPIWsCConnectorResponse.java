// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.wscspi.datastructure.wscconnector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A web-service plug-in's answer: either a free text, or rows of key/value data (keys such as Status,
 * ResponseCode, Value, ResponseRawText, ResponseHeaders).
 */
public class SPIWsCConnectorResponse {

	private String freeResponse;
	private final ArrayList<HashMap<String, String>> dataTable = new ArrayList<HashMap<String, String>>();

	public String getFreeResponse() { return freeResponse; }

	public void setFreeResponse(String freeResponse) { this.freeResponse = freeResponse; }

	/** The live row list. */
	public ArrayList<HashMap<String, String>> getDataTable() { return dataTable; }

	@Override
	public String toString() {
		return "SPIWsCConnectorResponse[free=" + freeResponse + ", data=" + dataTable + "]";
	}
}
