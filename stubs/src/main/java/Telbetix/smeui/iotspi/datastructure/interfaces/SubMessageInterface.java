// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.datastructure.interfaces;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The message fields of a subsection, one row per field ("Name", "DftVal", "Ptr", ...). Only
 * getConfTable is required; the other members work on it and match rows by Name ignoring case.
 */
public interface SubMessageInterface {

	ArrayList<Hashtable<String, String>> getConfTable();

	default boolean hasFieldName(String name) {
		return SubRows.byName(getConfTable(), name) != null;
	}

	default boolean isPointerValue(String name) {
		Hashtable<String, String> row = SubRows.byName(getConfTable(), name);
		return row != null && "1".equals(row.get("Ptr"));
	}

	default Hashtable<String, String> getDataRow(String name) {
		return SubRows.byName(getConfTable(), name);
	}
}
