/*
 * Simulates an IoT connector by generating fake events on a timer. postInit reads Timeout, Type
 * and Notices.sendEnabled from the configuration and, for a positive timeout, starts one
 * EventThread per sub-interface. Each thread repeatedly builds an event (and optionally a notice)
 * for its sub, fires it to the platform, then waits the timeout. invoke echoes its input back,
 * unplug raises each thread's stop flag, and COUNTER events share one counter guarded by the
 * connector's lock.
 */
package com.telbetix.iostpi.multidummy;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class MultiDummyConnector extends SPIIoTConnectorAdapter {	
	
		/**
		 * Holds only the most recently started thread, so ping reflects that single thread.
		 */
		private EventThread eventThread;
		/**
		 * Threads keyed by sub id, filled by postInit and walked by unplug.
		 */
		private Map<String, EventThread> mapThread;
		/**
		 * Shared by every thread's COUNTER events and reset to zero on each postInit.
		 */
		private long counter;

	@Override
	public boolean postInit(SezInterface aSez, IoTConnectorConf aConfiguration) {
		boolean result = true;
		mapThread = new HashMap<String, EventThread>();
		counter = 0;
		String timeout = aConfiguration.getData("Timeout"); //Intervallo di generazione in millis
		String typeEvent = aConfiguration.getData("Type"); // Tipologia di evento da generare
		// Only the exact string "True" enables notices; "true" or a missing value leaves them off.
		boolean sendNotices = "True".equals(aConfiguration.getData("Notices.sendEnabled")); //Parametro per attivare o meno la generazione automatica di Notices
		long timeoutAsMillis = 0;
		try {
			// A missing Timeout also fails here, since Long.parseLong(null) throws
			// NumberFormatException, making postInit return false.
			timeoutAsMillis = Long.parseLong(timeout);
		} catch (NumberFormatException exc) {
			log(1, "Invalid format for Timeout value");
			result = false;
		}
		if (!result) {
			return result;
		}
		for (SubInterface subList : getSubList()) {
		log(1, "Starting dummy event thread " + subList.getId());		
		// A zero or negative timeout starts no threads, yet postInit still returns true and ping
		// then reports false.
		if (timeoutAsMillis > 0) {	
			eventThread = new EventThread(this, subList, timeoutAsMillis, typeEvent, sendNotices);
			eventThread.start();
			mapThread.put(subList.getId(), eventThread);
			}
		}
		return result;
	}

	@Override
	public IoTConnectorResponse invoke(IoTConnectorInput input) {
		log(1, "Response Input: " + input.getSubId() + " " + input.getKeys());
		for (java.util.Map.Entry<String, String> entry : input.getPropertyTable().entrySet()) {
			log(1, "Response Input Key: " + entry.getKey() + " " + entry.getValue());
		}
		
		log(1, "Invoke requested from Dummy");
		IoTConnectorResponse response = new IoTConnectorResponse();
		// Each input key is copied with its value, so the response mirrors the input data.
		Iterator<String> inputKeyIterator = input.getKeys().iterator();
		while (inputKeyIterator.hasNext()) {
			String key = inputKeyIterator.next();
			String value = input.getData(key);
			response.addData(key, value);
		}
		return response; //La risposta restituisce le stesse chiavi ricevute in input
	}

	@Override
	public boolean unplug() {
		for (Map.Entry<String, EventThread> thread : mapThread.entrySet()) {
			log(1, "Closing dummy event connector " + thread.getKey());
			// Only clears the flag, so a thread stops after its current wait elapses, up to one
			// timeout later.
			thread.getValue().stopThread();
		}
		return true;
	}	

	@Override
	public boolean ping() {
		return eventThread != null && eventThread.isAlive();
	}

	class EventThread extends Thread {
		
		/**
		 * Volatile so the value written by unplug on another thread is seen by the run loop.
		 */
		private volatile boolean alive = true;

		private MultiDummyConnector dummy;
		private long timeoutAsMillis;			
		private SubInterface sub;
		private String typeEvent;
		private boolean sendNotices;

		EventThread(MultiDummyConnector dummy, SubInterface aSub,  long timeoutAsMillis, String typeEvent, boolean sendNotices) {
			super();
			this.dummy = dummy;
			this.timeoutAsMillis = timeoutAsMillis;
			this.sub = aSub;
			this.typeEvent = typeEvent;
			this.sendNotices = sendNotices;
	}

	@Override
	public void run() {
		while (alive) {
			
			System.out.println("ID subsezione " + sub.getId());
			System.out.println("Nome subsezione " + sub.getName());

			SPIIoTEvent evtField = buildEvent(sub, typeEvent);
			SPIIoTNotice notField = buildNotice(sub, typeEvent);
			try {
				// wait needs this thread's own monitor; an interrupt is printed and the loop
				// simply continues.
				synchronized (this) {
					dummy.fireEventToTelbetix(evtField); //Genero un evento per la subsezione
					if (sendNotices == true) dummy.fireNoticeToTelbetix(notField); //Se true, genero la notice
					wait(timeoutAsMillis);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void stopThread() {
		this.alive = false;
	}
	
}
	/**
	 * Every notice has the sub's id, level INFO, code 33 and two fixed extra fields, whatever the
	 * type.
	 */
	public SPIIoTNotice buildNotice(SubInterface sub, String typeEvent) {

		SPIIoTNotice notField = new SPIIoTNotice(sub.getId(), "INFO", "33");
		notField.setData("EXTRA1", "Valore Extra 1");
		notField.setData("EXTRA2", "Valore Extra 2");

		return notField;
	}

	/**
	 * Picks the payload by the configured type; any other value, including null, falls to the
	 * generic branch built from the sub's message configuration.
	 */
	public SPIIoTEvent buildEvent(SubInterface sub, String typeEvent) {
		
		SPIIoTEvent evtField = new SPIIoTEvent(sub.getId());

		// -------------------------------
		// ------ Camera dedicated event
		// -------------------------------
		if ("CAMERA".equals(typeEvent)) { // Creazione Evento con solo un Campo Targa con valore randomico
			evtField = new SPIIoTEvent(sub.getId());
			evtField.setData("Targa", getTarga());
		}


		// -------------------------------
		// ------ Balance dedicated event
		// -------------------------------
		else if ("BALANCE".equals(typeEvent)) {
			evtField = new SPIIoTEvent(sub.getId());
			// Gives I100000 to I199999, for example a random 0.5 yields 50000 + 100000, so
			// "I150000".
			evtField.setData("Item", "I" + Integer.toString((int) (Math.random() * 100000) + 100000));
			// Weight lies in the range 0.1 up to but not including 10.1.
			evtField.setData("Weight", Double.toString(Math.random() * 10 + 0.1));
		}

		// -------------------------------
		// ------ Counter dedicated event
		// -------------------------------	
		else if ("COUNTER".equals(typeEvent)) {
			long value;
			// Locks the connector, not the thread, so concurrent threads get distinct values; the
			// first event after postInit carries 1.
			synchronized (this) {
				value = ++counter;
			}
			evtField = new SPIIoTEvent(sub.getId());
			evtField.setData("Counter", Long.toString(value));
		}

		// -------------------------------
		// ------ Generic event (data structure)
		// -------------------------------
		else {
			ArrayList<Hashtable<String, String>> confTable = sub.getMessage().getConfTable();		
			evtField = new SPIIoTEvent(sub.getId());
				for (Hashtable<String, String> varRow : confTable) {
						String varName = varRow.get("Name");
						String varValue = varRow.get("DftVal");
						// The marker *BLANKS, in any letter case, stands for an empty value.
						if (varValue.equalsIgnoreCase("*BLANKS")) {
							varValue = "";
						}							
						evtField.setData(varName, varValue);	
					}
				}
		return evtField;
	}		

	/**
	 * Builds two random letters, a number from 100 to 199, then two more letters, for example
	 * "AB142CD".
	 */
	private String getTarga() {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String s = "";
		Random random = new Random();
		int randomLen = 2;
		for (int i = 0; i < randomLen; i++) {
			char c = alphabet.charAt(random.nextInt(26));
			s = s + c;
		}
		s = s + Integer.toString((int) (Math.random() * 100) + 100);
		for (int i = 0; i < randomLen; i++) {
			char c = alphabet.charAt(random.nextInt(26));
			s = s + c;
		}
		return s;
	}

}
