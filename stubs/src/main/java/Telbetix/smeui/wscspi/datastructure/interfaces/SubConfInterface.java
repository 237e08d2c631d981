// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.wscspi.datastructure.interfaces;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** The variables of a subsection, one row per variable ("Name", "Value", "DftVal", "Ptr", ...). */
public interface SubConfInterface {

	boolean setValue(String name, String value);

	String getValue(String name);

	boolean isPointerValue(String name);

	String[] getVarNames();

	String getDefaultValue(String name);

	ArrayList<LinkedHashMap<String, String>> getConfTable();
}
