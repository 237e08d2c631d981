// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.interaction.interfaces;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

/**
 * Receives what a plug-in fires. Only the interface-typed event method is abstract: the concrete-event
 * method forwards to it and notices are ignored unless overridden.
 */
public interface SPIIoTEventListener {

	String fieldEventPerformed(SPIIoTEventInterface event);

	default String fieldEventPerformed(SPIIoTEvent event) {
		return fieldEventPerformed((SPIIoTEventInterface) event);
	}

	default String fieldNoticePerformed(SPIIoTNotice notice) {
		return "";
	}
}
