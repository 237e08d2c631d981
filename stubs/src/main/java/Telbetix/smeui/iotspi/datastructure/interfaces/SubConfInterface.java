// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.datastructure.interfaces;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The variables of a subsection, one row per variable with columns such as "Name", "Value", "DftVal",
 * "Ptr", "Txt", "TpDato", "TpVar". Only getConfTable is required; the other members work on it and
 * match rows by Name ignoring case.
 */
public interface SubConfInterface {

	ArrayList<Hashtable<String, String>> getConfTable();

	/** Sets Value on the first row with that Name; false when there is none. */
	default boolean setValue(String name, String value) {
		Hashtable<String, String> row = SubRows.byName(getConfTable(), name);
		if (row == null || value == null) {
			return false;
		}
		row.put("Value", value);
		return true;
	}

	default String getValue(String name) {
		Hashtable<String, String> row = SubRows.byName(getConfTable(), name);
		return row == null ? null : row.get("Value");
	}

	/** True when the variable's Ptr column is "1". */
	default boolean isPointerValue(String name) {
		Hashtable<String, String> row = SubRows.byName(getConfTable(), name);
		return row != null && "1".equals(row.get("Ptr"));
	}

	default String[] getVarNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (Hashtable<String, String> row : getConfTable()) {
			if (row.get("Name") != null) {
				names.add(row.get("Name"));
			}
		}
		return names.toArray(new String[names.size()]);
	}

	default String getDefaultValue(String name) {
		Hashtable<String, String> row = SubRows.byName(getConfTable(), name);
		return row == null ? null : row.get("DftVal");
	}
}
