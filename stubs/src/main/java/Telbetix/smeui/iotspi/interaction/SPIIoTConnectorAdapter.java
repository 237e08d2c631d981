// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.iotspi.interaction;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class of the IoT plug-ins. init keeps the section, fills the subsection list from the conf and
 * then calls postInit; fire* hand events and notices to every registered listener; log writes to the
 * section's log, or to standard output when there is no section.
 */
public abstract class SPIIoTConnectorAdapter implements SPIIoTConnectorInterface {

	private SezInterface sez;
	private final ArrayList<SubInterface> subList = new ArrayList<SubInterface>();
	private final List<SPIIoTEventListener> listeners = new CopyOnWriteArrayList<SPIIoTEventListener>();

	/** Plug-in specific start; sez may be null when the plug-in runs stand-alone. */
	public abstract boolean postInit(SezInterface sez, IoTConnectorConf conf);

	@Override
	public abstract IoTConnectorResponse invoke(IoTConnectorInput input);

	@Override
	public abstract boolean ping();

	@Override
	public abstract boolean unplug();

	@Override
	public boolean init(SezInterface sez, IoTConnectorConf conf) {
		this.sez = sez;
		subList.clear();
		if (conf != null) {
			subList.addAll(conf.getSubList());
		}
		return postInit(sez, conf);
	}

	public SezInterface getSez() {
		return sez;
	}

	/** The live subsection list. */
	@Override
	public ArrayList<SubInterface> getSubList() {
		return subList;
	}

	@Override
	public void addEventListener(SPIIoTEventListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void fireEventToTelbetix(SPIIoTEvent event) {
		for (SPIIoTEventListener listener : listeners) {
			try {
				listener.fieldEventPerformed(event);
			} catch (RuntimeException e) {
				log(0, "Event listener failed: " + e);
			}
		}
	}

	public void fireNoticeToTelbetix(SPIIoTNotice notice) {
		for (SPIIoTEventListener listener : listeners) {
			try {
				listener.fieldNoticePerformed(notice);
			} catch (RuntimeException e) {
				log(0, "Notice listener failed: " + e);
			}
		}
	}

	/** Writes text to the section log (or standard output); the level is not used for filtering. */
	public void log(int level, String text) {
		SezInterface s = getSez();
		if (s != null) {
			s.log(text);
		} else {
			System.out.println(text);
		}
	}
}
