// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.wscspi.datastructure.interfaces;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** The methods a subsection offers, one row per method. */
public interface SubMetInterface {

	ArrayList<LinkedHashMap<String, String>> getMetTable();
}
