/*
 * Connects a serial caliper reader to the IoT connector framework. postInit registers this plugin
 * as event and log listener on a CalibroManager, which opens the port and starts its own reading
 * thread. Each accepted reading comes back through fireCalibroEvent on that thread and is pushed
 * upstream as an SPIIoTEvent. invoke with "*READ" instead returns the latest stored reading on
 * demand. unplug stops the executor and then the manager.
 */
package com.telbetix.iotspi.mitutotyo;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.telbetix.iotspi.mitutoyo.CalibroManager;
import com.telbetix.iotspi.mitutoyo.listener.CalibroManagerEvent;
import com.telbetix.iotspi.mitutoyo.listener.CalibroManagerListener;
import com.telbetix.iotspi.mitutoyo.listener.LogReceiverInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CalibroManagerPlugin extends SPIIoTConnectorAdapter implements CalibroManagerListener, LogReceiverInterface{

	/**
	 * Assigned in postInit before the port is opened, so from then on ping reports true whatever
	 * init returned.
	 */
	CalibroManager iManager = null;
	/**
	 * Created only after a successful init; unplug shuts it down if present.
	 */
	private ExecutorService iExecutor;

	@Override
	public void fireCalibroEvent(CalibroManagerEvent aEvt) {
		ArrayList<SubInterface> vSubList = getSubList();

		String vSubId = null;
		// Events carry the id of the first subscription only; with a null or empty list the id
		// stays null.
		if ((vSubList != null) && (vSubList.size() > 0)) {
			vSubId = (vSubList.get(0)).getId();
		}

		long timestamp = System.currentTimeMillis();
		SPIIoTEvent vSPIEvt = new SPIIoTEvent(vSubId, Long.valueOf(timestamp), Integer.valueOf(1));
		vSPIEvt.setData("CalibroText", aEvt.getBuffer());
		fireEventToTelbetix(vSPIEvt);

	}

	// Inizializzazione del plug-in
	@Override
	public boolean postInit(SezInterface aSez, IoTConnectorConf aConf) {
		boolean vRet = false;


		// Subscriptions are copied before the reading thread starts, so the first event already
		// finds them.
		getSubList().addAll(aConf.getSubList());
		iManager = new CalibroManager();
		// Both listeners are registered before init so its log messages and first readings reach
		// this plugin.
		iManager.addCalibroManagerListener(this);
		iManager.addLogListener(this);

		// init returns false when the port cannot be opened or configured, leaving the executor
		// null and the result false.
		if (iManager.init(new HashMap<String, String>(aConf.getPropertyTable()))) {
			iExecutor = Executors.newCachedThreadPool();
			vRet = true;
		}
		return vRet;
	}
	/**
	 * In base al parametro [STRINGA] in input eseguo la lettura delle prestazioni
	 * e fornisco in output la stringa
	 *
	 * Se aInput=*READ --> eseguo la lettura delle prestazioni e -->
	 * STRINGAOUT = risultato della lettura
	 *
	 */
	@Override
	public IoTConnectorResponse invoke(IoTConnectorInput input){
		IoTConnectorResponse output = new IoTConnectorResponse();
		String misura = input.getData("STRINGA");
		log("Richiesta ricevuta: "+misura);
		// Any other value returns an empty response; a missing STRINGA makes equals throw
		// NullPointerException.
		if(misura.equals("*READ")) {
			log("Richiesta di lettura. Avvio lettura....");
			// Waits while a read is in progress, then returns the last complete reading with its
			// decimal point, not a fresh measurement.
			String vResponse = iManager.mandaRisp();

			if(vResponse!=null) {
				output.addData("STRINGAOUT", vResponse);

			}else {
				// Before the first accepted reading the stored value is null, so callers get this
				// marker instead.
				output.addData("STRINGAOUT", "NO DATA");
			}
			log("Risposta su invoke(): "+vResponse);
		}
		return output;
	}

	// ping
	@Override
	public boolean ping() {
		return (iManager != null);
	}

	// unplug
	@Override
	public boolean unplug() {
		if (iExecutor != null) {
			iExecutor.shutdownNow();
		}
		// True when postInit never ran; otherwise the manager may wait up to about ten seconds for
		// its thread.
		return ((iManager == null) || iManager.unplug());
	}


	/**
	 * Values are taken from the odd indexes 1 to 21, so arguments come as name/value pairs whose
	 * names are ignored; fewer than 22 arguments throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) {

		IoTConnectorConf vConf = new IoTConnectorConf();
		vConf.addData("Porta", args[1].toString());
		vConf.addData("Baud", args[3].toString());
		vConf.addData("DataBit", args[5].toString());
		vConf.addData("BitStop", args[7].toString());
		vConf.addData("Parity", args[9].toString());
		vConf.addData("FlowControl", args[11].toString());
		vConf.addData("TipoLettura", args[13].toString());
		vConf.addData("Comando", args[15].toString());
		vConf.addData("Delay", args[17].toString());
		vConf.addData("PosDec", args[19].toString());
		vConf.addData("LungStr", args[21].toString());

		CalibroManagerPlugin vPlugin = new CalibroManagerPlugin();

		IoTConnectorInput input = new IoTConnectorInput();

		input.addData("STRINGA", "*READ");

		if (vPlugin.init(null, vConf)) {

			// Polls every two seconds until the process is killed; each result is only logged
			// inside invoke.
			while(true){
				try {Thread.sleep(2000);}
				catch(Exception e){ System.out.println(e.getMessage()); }
				vPlugin.invoke(input);
			}
		}
		else {
			System.out.println("Plugin non inizializzato.");
		}
	}

	// Gestione Log
	public void log(String aText) {
		// Without a section, as when run from main, messages go to standard output.
		if (getSez() != null) {
			getSez().log(aText);
		} else {
			System.out.println(aText);
		}
	}

	@Override
	public void logForward(String aText) {
		log(aText);
	}
}
