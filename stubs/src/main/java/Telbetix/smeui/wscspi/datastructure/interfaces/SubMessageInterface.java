// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.wscspi.datastructure.interfaces;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** The message fields of a subsection, one row per field ("Name", "Ptr", ...). */
public interface SubMessageInterface {

	boolean hasFieldName(String name);

	boolean isPointerValue(String name);

	LinkedHashMap<String, String> getDataRow(String name);

	ArrayList<LinkedHashMap<String, String>> getConfTable();
}
