// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.wscspi.interaction.interfaces;

import Telbetix.smeui.wscspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorConf;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorInput;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorResponse;

/** A web-service connector plug-in as its host drives it. */
public interface SPIWsCConnectorInterface {

	boolean init(SezInterface sez, SPIWsCConnectorConf conf);

	void addEventListener(SPIWsCEventListener listener);

	/** Calls the named method of the web service. */
	SPIWsCConnectorResponse invoke(String method, SPIWsCConnectorInput input);

	boolean ping();

	boolean unplug();
}
