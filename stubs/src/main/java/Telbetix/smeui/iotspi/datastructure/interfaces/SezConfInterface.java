// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.datastructure.interfaces;

import java.util.List;

/** Key/value configuration of a section. */
public interface SezConfInterface {

	List<String> getKeys();

	String getValue(String key);
}
