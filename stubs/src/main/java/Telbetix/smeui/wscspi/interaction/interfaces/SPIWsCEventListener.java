// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.wscspi.interaction.interfaces;

import Telbetix.smeui.wscspi.datastructure.interfaces.SezInterface;

/** The host of a web-service plug-in: receives its events and provides its section. */
public interface SPIWsCEventListener {

	String fieldEventPerformed(SPIWsCEventInterface event);

	SezInterface getConfiguration();

	boolean initialized();
}
