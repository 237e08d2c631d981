// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.interaction.interfaces;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;

import java.util.ArrayList;

/** An IoT connector plug-in as its host drives it. */
public interface SPIIoTConnectorInterface {

	/** Initialises the plug-in for a section (sez may be null when run stand-alone). */
	boolean init(SezInterface sez, IoTConnectorConf conf);

	void addEventListener(SPIIoTEventListener listener);

	IoTConnectorResponse invoke(IoTConnectorInput input);

	boolean ping();

	boolean unplug();

	ArrayList<SubInterface> getSubList();
}
