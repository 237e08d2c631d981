// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.datastructure.interfaces;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The message fields of a subsection, one row per field ("Name", "DftVal", "Ptr", ...).
 */
public interface SubMessageInterface {

	ArrayList<Hashtable<String, String>> getConfTable();
}
