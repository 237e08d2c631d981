/*
 * Reads a caliper over a serial port. init parses eleven string settings, opens and configures the
 * port, and starts a thread that loops: it sends the command unless reading is continuous, reads,
 * and keeps a reading only if its raw length matches exactly, notifying listeners. The thread and
 * callers share rispostaCOM and the sentinella flag, which mandaRisp waits on before returning the
 * stored reading with a decimal point inserted. unplug sets stopThread, closes the port and waits
 * for the thread.
 */
package com.telbetix.iotspi.mitutoyo;

import com.telbetix.iotspi.mitutoyo.listener.CalibroManagerEvent;
import com.telbetix.iotspi.mitutoyo.listener.CalibroManagerListener;
import com.telbetix.iotspi.mitutoyo.listener.LogReceiverInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class CalibroManager{
	/**
	 * Null until the first accepted reading and never cleared, so it always holds the most recent
	 * one.
	 */
	private volatile String rispostaCOM;	 //variabile in caso di successo == alla stringa letta
	/**
	 * True while the thread is inside a read attempt; mandaRisp polls it in 200 ms steps.
	 */
	private volatile boolean sentinella;
	private String strTmp;
	private String porta;
	private int baud;
	private int dataBit;
	private int bitStop;
	private int parity;
	private int flowControl;
	/**
	 * Only "Continua" skips sending comando; any other value, including null, sends it every
	 * cycle.
	 */
	private String tipoLettura;
	private String comando;
	private int delay;
	/**
	 * Count of leading characters before the inserted point; 0 disables insertion.
	 */
	private int posDec;
	/**
	 * Compared with the raw read length, before CR and LF are stripped.
	 */
	private int lungStr;

	Thread readingTrd;
	/**
	 * Checked once per loop, so the thread exits only after finishing its current read and sleep.
	 */
	volatile boolean stopThread = false;

	private ArrayList<CalibroManagerListener> iListenerList = new ArrayList<CalibroManagerListener>();
	private ArrayList<LogReceiverInterface> iLoggerList = new ArrayList<LogReceiverInterface>();

	/**
	 * Null until init runs, so writeCommand or disconnectPort called earlier throw
	 * NullPointerException.
	 */
	SerialPort iSerialPort = null;

	private String iBuffer = null;

	public ArrayList<CalibroManagerListener> getListenerList(){
		return iListenerList;
	}
	public void addCalibroManagerListener(CalibroManagerListener aListener){
		this.getListenerList().add(aListener);
	}
	public ArrayList<LogReceiverInterface> getLogListenerList(){
		return iLoggerList;
	}
	public void addLogListener(LogReceiverInterface aListener){
		this.getLogListenerList().add(aListener);
	}

	/**
	 * Does nothing and returns true when the thread was never created.
	 */
	public boolean unplug() {
		boolean ret = true;
		try {
			if (readingTrd != null) {
				stopThread = true;
				// The port is closed before waiting, so the thread's next serial call fails and is
				// only logged until the flag ends the loop.
				if(!disconnectPort()) {
					log("CalibroManager: porta COM non chiusa correttamente");
				}
				int i = 0;
				// Checks up to ten times at one-second intervals, about ten seconds in all.
				while (readingTrd.isAlive() && i < 10) {
					i++;
					Thread.sleep(1000);
				}
				if (readingTrd.isAlive()){
					log("CalibroManager: unplug - Thread lettura non chiuso correttamente");
					ret = false;
				}

			}
		}
		catch (Exception e) {
			log("CalibroManager: unplug - "+e.getMessage());
			System.err.println(e);
			ret = false;
		}
		return ret;
	}
	/**
	 * Listeners run synchronously on the reading thread, so a slow listener delays the next read.
	 */
	public void forwardEvent(CalibroManagerEvent aEvent) {
		ArrayList<CalibroManagerListener> vList = this.getListenerList();
		Iterator<CalibroManagerListener> vIterator = vList.iterator();
		while (vIterator.hasNext()) {
			CalibroManagerListener vSerialManagerListener = (CalibroManagerListener) vIterator.next();
			vSerialManagerListener.fireCalibroEvent(aEvent);
		}
	}

	public boolean writeCommand(String aCommand) throws SerialPortException{
		return iSerialPort.writeString(aCommand);
	}

	/**
	 * Returns false and prints the stack trace when the close fails.
	 */
	public boolean disconnectPort(){
		boolean vRet = false;
		try {
			vRet = iSerialPort.closePort();
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		return vRet;
	}

	/**
	 * Same odd-index argument layout as the plugin; no listeners are added, so log output is
	 * dropped, and the loop only keeps the JVM alive.
	 */
	public static void main(String[] args) throws SerialPortException, SerialPortTimeoutException, InterruptedException {
		HashMap<String, String> mappa = new HashMap<String, String>();
		mappa.put("Porta", args[1].toString());
		mappa.put("Baud", args[3].toString());
		mappa.put("DataBit", args[5].toString());
		mappa.put("BitStop", args[7].toString());
		mappa.put("Parity", args[9].toString());
		mappa.put("FlowControl", args[11].toString());
		mappa.put("TipoLettura", args[13].toString());
		mappa.put("Comando", args[15].toString());
		mappa.put("Delay", args[17].toString());
		mappa.put("PosDec", args[19].toString());
		mappa.put("LungStr", args[21].toString());

		System.out.println("Parametri di configurazione : " + mappa.toString());

		CalibroManager vManager = new CalibroManager();
		if(vManager.init(mappa)) {
			while (true){
				Thread.sleep(200);
			}
		}
	}


	/**
	 * Every key must be present: a missing one throws NullPointerException or
	 * NumberFormatException, neither caught here.
	 */
	public boolean init(HashMap<String, String> mappa){
		boolean vReturn = false;
		log("Inizializzazione metodo init...");

		porta = mappa.get("Porta");
		baud = Integer.parseInt(mappa.get("Baud").toString());
		dataBit = Integer.parseInt(mappa.get("DataBit").toString());
		bitStop = Integer.parseInt(mappa.get("BitStop").toString());
		parity = Integer.parseInt(mappa.get("Parity"));
		flowControl = Integer.parseInt(mappa.get("FlowControl"));
		tipoLettura = mappa.get("TipoLettura");
		comando = mappa.get("Comando").toString();
		delay = Integer.parseInt(mappa.get("Delay").toString());
		posDec = Integer.parseInt(mappa.get("PosDec").toString());
		lungStr = Integer.parseInt(mappa.get("LungStr").toString());

		try {
			iSerialPort = new SerialPort(porta);
			iSerialPort.openPort();
			iSerialPort.setParams(baud, dataBit, bitStop, parity);
			iSerialPort.setFlowControlMode(flowControl);
			log("Creazione nuovo thread...");

			// Example: with lungStr 9, "0001234\r\n" is accepted and stored as "0001234", while an
			// 8-character read is silently dropped.
			readingTrd = new Thread() {
				@Override
				public void run() {
					log("Metodo run() avviato correttamente.");
					while (!stopThread) {
						try {

							// in lettura non continua il comando va inviato ad ogni ciclo
							if (!"Continua".equals(tipoLettura)) {
								iSerialPort.writeString(comando);
							}
							sentinella = true;
							String rispTmp = iSerialPort.readString();
							if (rispTmp != null) {
								if (rispTmp.length() == lungStr) {
									rispostaCOM = rispTmp.replace("\n", "").replace("\r", "");
									forwardEvent(new CalibroManagerEvent(rispostaCOM));
									sentinella = false;
								}
							}
							sentinella = false;

							// An interrupt is printed and the loop goes on, so only stopThread
							// ends it.
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						} catch (SerialPortException e1) {
							e1.printStackTrace();
							log("Errore: " + e1.getMessage());
						}
					}
					log("Exit metodo run");
				}
			};
			readingTrd.start(); // avvio il Thread di lettura
			log("Nuovo thread avviato correttamente.");
			vReturn = true;
		}
		catch (SerialPortException e) {
			e.printStackTrace();
			log("Errore durante l'avvio del thread di lettura: " + e.getMessage());
			// Closing a port opened before the failure lets a later init open it again.
			if (iSerialPort != null && iSerialPort.isOpened()) {
				disconnectPort();
			}
			vReturn = false;
		}
		return vReturn;
	}

	public String mandaRisp() {

		// attendo la fine di una lettura in corso
		while (sentinella){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				log("Errore del metodo mandaRisp().");
				e.printStackTrace();
			}
		}
		String strTmp = rispostaCOM;

		// inserisco il punto decimale alla posizione posDec
		if ((strTmp != null) && (posDec != 0) && strTmp.length() > posDec){
 			String decimal = strTmp.substring(posDec);
			String integer = strTmp.substring(0, posDec);
			strTmp = integer+'.'+decimal;
		}

		return strTmp;
	}
	/**
	 * With no registered receivers the message is dropped.
	 */
	public void log(String aText){
		Iterator<LogReceiverInterface> iterator = this.getLogListenerList().iterator();
		while(iterator.hasNext()){
			LogReceiverInterface vLogger = (LogReceiverInterface)iterator.next();
			vLogger.logForward(aText);
		}
	}
}
