// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.datastructure.interfaces;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The variables of a subsection, one row per variable with columns such as "Name", "Value", "DftVal",
 * "Ptr", "Txt", "TpDato", "TpVar".
 */
public interface SubConfInterface {

	ArrayList<Hashtable<String, String>> getConfTable();
}
