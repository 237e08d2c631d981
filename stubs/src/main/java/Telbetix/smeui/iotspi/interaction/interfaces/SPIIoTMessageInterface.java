// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.interaction.interfaces;

import java.util.HashMap;

/** Something a plug-in reports for a subsection: an event or a notice. */
public interface SPIIoTMessageInterface {

	String getSourceSubId();

	Long getTimestamp();

	HashMap<String, String> getDataTable();
}
