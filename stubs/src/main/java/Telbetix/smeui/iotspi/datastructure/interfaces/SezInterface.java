// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.datastructure.interfaces;

import Telbetix.smeui.iotspi.interfaces.SPIIoTFrameworkInterface;

import java.util.Map;

/**
 * A section (one configured connector) as the framework hands it to a plug-in: its configuration, its
 * subsections by id, and a log. The project implements it. Plug-ins use only the three abstract
 * members; the defaults are descriptive attributes an implementation may override.
 */
public interface SezInterface {

	SezConfInterface getConf();

	/** Subsections by id. */
	Map<String, SubInterface> getSubTable();

	void log(String text);

	default boolean init(SPIIoTFrameworkInterface framework, String id, String name) { return true; }

	default String getId() { return null; }

	default String getName() { return null; }

	default String getPluginClass() { return null; }

	default int getType() { return 0; }

	default String getTOgg() { return null; }

	default String getPgm() { return null; }

	default String getOgg() { return ""; }

	default int getTimeout() { return 0; }
}
