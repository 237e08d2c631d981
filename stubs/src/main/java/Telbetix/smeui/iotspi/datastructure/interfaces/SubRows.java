// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.datastructure.interfaces;

import java.util.Hashtable;
import java.util.List;

/** Row lookup shared by the subsection interfaces. */
final class SubRows {

	private SubRows() {
	}

	/** The first row whose Name equals name, ignoring case, or null. */
	static Hashtable<String, String> byName(List<Hashtable<String, String>> rows, String name) {
		if (rows == null || name == null) {
			return null;
		}
		for (Hashtable<String, String> row : rows) {
			if (name.equalsIgnoreCase(row.get("Name"))) {
				return row;
			}
		}
		return null;
	}
}
