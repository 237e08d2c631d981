// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.interaction;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A field event. Plain fields only, so that Gson writes and reads it back. Without a timestamp it
 * takes the creation time, and without a quality 0.
 */
public class SPIIoTEvent implements SPIIoTEventInterface, Serializable {

	private static final long serialVersionUID = 1L;

	private String sourceSubId;
	private Long timestamp;
	private Integer quality;
	private HashMap<String, String> dataTable = new HashMap<String, String>();

	private SPIIoTEvent() {
	}

	public SPIIoTEvent(String sourceSubId) {
		this(sourceSubId, null, null);
	}

	public SPIIoTEvent(String sourceSubId, Long timestamp) {
		this(sourceSubId, timestamp, null);
	}

	public SPIIoTEvent(String sourceSubId, Long timestamp, Integer quality) {
		this.sourceSubId = sourceSubId;
		this.timestamp = timestamp != null ? timestamp : Long.valueOf(System.currentTimeMillis());
		this.quality = quality != null ? quality : Integer.valueOf(0);
	}

	public void setData(String key, String value) {
		dataTable.put(key, value);
	}

	@Override
	public HashMap<String, String> getDataTable() {
		return dataTable;
	}

	@Override
	public String getSourceSubId() {
		return sourceSubId;
	}

	@Override
	public Long getTimestamp() {
		return timestamp;
	}

	@Override
	public Integer getQuality() {
		return quality;
	}

	@Override
	public String toString() {
		return "SPIIoTEvent[sub=" + sourceSubId + ", ts=" + timestamp + ", quality=" + quality + ", data=" + dataTable + "]";
	}
}
