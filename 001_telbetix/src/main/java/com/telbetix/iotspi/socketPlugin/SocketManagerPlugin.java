/*
 * Adapts a TCP or UDP socket manager to the connector framework. postInit picks the manager from
 * the Type property, registers this plugin as its event and log listener, then initializes it with
 * a copy of the configuration. invoke turns a CMD key into a sent command and REQ=CONN into a TCP
 * connection-state query, filling the response with RESPONSE or *ERROR entries. Data arriving on
 * the socket comes back through socketEvent and is fired as an event to the first subscription.
 * postInit must run before invoke: until then iManager is null, so CMD adds nothing and REQ=CONN
 * reports an error.
 */
package com.telbetix.iotspi.socketPlugin;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.telbetix.iotspi.socketManager.SocketManager;
import com.telbetix.iotspi.socketManager.SocketManagerTCP;
import com.telbetix.iotspi.socketManager.SocketManagerUDP;
import com.telbetix.iotspi.socketManager.listener.LogReceiverInterface;
import com.telbetix.iotspi.socketManager.listener.SocketManagerEvent;
import com.telbetix.iotspi.socketManager.listener.SocketManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/***
 * 
 * Plugin that dialogues via socket (TCP or UDP).
 * It accepts the CMD command, sent as is to the socket, and the REQ=CONN request
 * for the connection state.
 * 
 * @see Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter
 * @see Telbetix.smeui.iotspi.interaction.SPIIoTEvent
 * @see Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf
 * @see Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput
 * @see Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse
 * 
 */
public class SocketManagerPlugin extends SPIIoTConnectorAdapter implements SocketManagerListener, LogReceiverInterface {
	
	/**
	 * Set by postInit. It is null when run without a Sez, and then log(String) writes to the
	 * console.
	 */
	SezInterface iSez = null;
	/**
	 * Created by postInit from Type and kept even if its init fails. It is null before postInit or
	 * after an unknown or missing Type.
	 */
	SocketManager iManager = null;

	/***
	 * Returns the Sez
	 */
	@Override
	public SezInterface getSez() {
		return iSez;
	}

	/***
	 * If the socket is initialized, it is operational.
	 * 
	 * @return T - True if Socket is Init
	 */
	@Override
	public boolean ping() {
		// True once postInit has created a manager, whether or not that manager's init succeeded.
		return iManager != null;
	}

	/***
	 * Unplugs the socket manager, if any.
	 * 
	 * @return T - If unplugged, F - If not unplugged
	 */
	@Override
	public boolean unplug() {
		// With no manager there is nothing to release, so this counts as unplugged; otherwise the
		// manager's own result is returned.
		return iManager == null || iManager.unplug();
	}
	
	/***
	 * Handles the log messages sent by the socket manager via logForward
	 * 
	 * @see com.telbetix.iotspi.socketManager.listener.LogReceiverInterface#logForward(java.lang.String)
	 */
	@Override
	public void logForward(String aText) {
		log(1, aText);
	}

	/***
	 * Logging on Sez if available, otherwise print on system console
	 */
	public void log(String aText) {
		if (iSez != null) {
			iSez.log(aText);
		} else {
			System.out.println(aText);
		}
	}
	
	/**
	 * Main for testing operations without sez and incoming connections 
	 * @param args cmd Line Args
	 */
	public static void main (String[] args) {
		
		SocketManagerPlugin vPlugin = new SocketManagerPlugin();

		// Builds a TCP configuration by hand. With a null Sez, output from log(String) goes to the
		// console.
		IoTConnectorConf vConf = new IoTConnectorConf();
		vConf.getPropertyTable().put("Type", "TCP");
		vConf.getPropertyTable().put("Timeout", "3000");
		vConf.getPropertyTable().put("PortaIn", "4100");
		vConf.getPropertyTable().put("PortaOut", "4100");
		vConf.getPropertyTable().put("Indirizzo", "10.110.0.95");
		vConf.getPropertyTable().put("WaitResp", "1");
		vConf.getPropertyTable().put("Debug", "1");
		vConf.getPropertyTable().put("DimPacket", "");
		vConf.getPropertyTable().put("Terminator", "");
		
		
		// A failed init is only logged, and the test command below is still sent.
		if (!vPlugin.postInit(null, vConf)) {
			vPlugin.log(1, "SocketManagerPlugin - Error init.");
		}
		
		IoTConnectorInput c = new IoTConnectorInput();
		c.addData("CMD", "DSADA");
		IoTConnectorResponse output = vPlugin.invoke(c);
		vPlugin.log(1, "R: " + output.getData("RESPONSE"));
		vPlugin.log(1, "E: " + output.getData("*ERROR"));
		 
	}

	/***
	 * Fetches the anwser from Socket Manager and triggers the event
	 * @see com.telbetix.iotspi.socketManager.listener.SocketManagerListener#socketEvent(com.telbetix.iotspi.socketManager.listener.SocketManagerEvent)
	 */
	@Override
	public void socketEvent(SocketManagerEvent aEvt) {

        ArrayList<SubInterface> vSubList = getSubList();
        String vSubId = null;
        
        log("SocketManagerPlugin - socketEvent " + aEvt.getBuffer());
        
        // Socket data goes to the first subscription only. With no subscriptions it is logged and
        // then dropped.
        if ((vSubList != null) && (vSubList.size() > 0)) {
            vSubId = vSubList.get(0).getId();
            SPIIoTEvent vEvt = new SPIIoTEvent(vSubId);
            vEvt.setData("RESPONSE", aEvt.getBuffer());
            fireEventToTelbetix(vEvt);
        }

	}
	
	/***
	 * Plugin Init
	 */
	@Override
	public boolean postInit(SezInterface aSez, IoTConnectorConf aConf) {
		
		boolean vReturn = false;
		iSez = aSez;
		
		try {
			// A missing Type makes the switch throw on null. The catch logs it and returns false
			// before any manager is created.
			String type = (String) aConf.getPropertyTable().get("Type");
			
			switch (type) {
			case "UDP":
				iManager = new SocketManagerUDP(); 
				break;
			case "TCP":
				iManager = new SocketManagerTCP();
				break;
			default:
				log(1, "SocketManagerPlugin - Socket Type error: " + type);
				return false;
			}
		} catch (Exception e) {
			log(1, "SocketManagerPlugin - " + e.getMessage());
			return vReturn;
		}

		// Both listeners are registered before init is called on the manager.
		iManager.addSocketListener(this);
		iManager.addLogListener(this);
		
		try {
			// The property table is copied into a new HashMap, so entries the manager adds or
			// removes do not reach the configuration. vReturn stays false when init returns false
			// or throws.
			if (iManager.init(
					new HashMap<>(aConf.getPropertyTable()))) {
				vReturn = true;
			}
		} catch (Exception e) {
			log(1, "SocketManagerPlugin - " + e.getMessage());
		}
		
		return vReturn;
	}

	/***
	 * Plugin call
	 */
	@Override
	public IoTConnectorResponse invoke(IoTConnectorInput aInput) {
		
		IoTConnectorResponse output = new IoTConnectorResponse();

		Set<String> comandi = aInput.getKeys();
		
		log(1, "SocketManagerPlugin - Arrivata richiesta da K10");
	
		// Each input key is handled on its own, and keys other than CMD and REQ are ignored.
		comandi.stream().forEach(n ->{
			
			String v = aInput.getData(n);
			
			if(n.equals("CMD")) {
				try {
					// With no manager, a CMD adds nothing to the output.
					if (iManager != null) {
						String res = iManager.sendCommand(v);
						if (res != null) {
							// A reply beginning with *Error is stored unchanged under *ERROR
							// instead of RESPONSE.
							if(res.startsWith("*Error")) {
								output.addData("*ERROR", res);
							} else {
								output.addData("RESPONSE", res);
							}
						} else {
							output.addData("*ERROR", "Risposta: null");
						}
					}
				}catch(Exception e) {
					output.addData("*ERROR", e.getMessage());
					log(1, "SocketManagerPlugin - " + e.getMessage());
				}
			}
			if(n.equals("REQ")) {
				// A REQ value other than CONN adds nothing.
				if(aInput.getData(n).equals("CONN")) {
					try {
						// Connection state is only queried from a TCP manager. A UDP manager or no
						// manager yields an *ERROR entry.
						if (iManager != null && (iManager instanceof SocketManagerTCP)) {
							String res = String.valueOf(iManager.getConnectionState());
							if (res != null) {
								output.addData("RESPONSE", res);
							} else {
								output.addData("*ERROR", "StatusCode not found");
							}
						} else {
							output.addData("*ERROR", "Plugin non TCP o plugin nullo");
						}
					}catch(Exception e) {
						output.addData("*ERROR", e.getMessage());
						log(1, "SocketManagerPlugin - " + e.getMessage());
					}
				}
			}
			
		});
		
		// The response is empty when no key produced an entry.
		return output;
	}
	
}
