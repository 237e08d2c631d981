// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.wscspi.datastructure.interfaces;

import java.util.ArrayList;

/** Key/value configuration of a section. */
public interface SezConfInterface {

	ArrayList<String> getKeys();

	String getValue(String key);
}
