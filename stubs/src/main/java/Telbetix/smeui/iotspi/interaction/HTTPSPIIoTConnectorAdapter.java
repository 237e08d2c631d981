// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.interaction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Base class of the IoT plug-ins that also receive HTTP calls from their device or server. */
public abstract class HTTPSPIIoTConnectorAdapter extends SPIIoTConnectorAdapter {

	public abstract void manageRequest(HttpServletRequest request, HttpServletResponse response);
}
