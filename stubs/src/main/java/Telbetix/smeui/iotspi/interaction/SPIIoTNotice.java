// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.interaction;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTMessageInterface;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A notice (diagnostic) from a subsection: level (e.g. "INFO"), code and extra data, stamped with its
 * creation time. Plain fields only, so that Gson writes and reads it back.
 */
public class SPIIoTNotice implements SPIIoTMessageInterface, Serializable {

	private static final long serialVersionUID = 1L;

	private String sourceSubId;
	private Long timestamp;
	private String level;
	private String code;
	private HashMap<String, String> dataTable = new HashMap<String, String>();

	private SPIIoTNotice() {
	}

	public SPIIoTNotice(String sourceSubId, String level, String code) {
		this.sourceSubId = sourceSubId;
		this.level = level;
		this.code = code;
		this.timestamp = Long.valueOf(System.currentTimeMillis());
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

	public String getLevel() {
		return level;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "SPIIoTNotice[sub=" + sourceSubId + ", ts=" + timestamp + ", level=" + level + ", code=" + code + ", data=" + dataTable + "]";
	}
}
