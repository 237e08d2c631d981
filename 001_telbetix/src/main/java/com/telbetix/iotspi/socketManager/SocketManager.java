package com.telbetix.iotspi.socketManager;

import com.telbetix.iotspi.socketManager.listener.LogReceiverInterface;
import com.telbetix.iotspi.socketManager.listener.SocketManagerEvent;
import com.telbetix.iotspi.socketManager.listener.SocketManagerListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class SocketManager 
{
	/**
	 * Fallback in milliseconds that getTimeoutFromString returns when its input is not an integer.
	 */
	private static final int defaultTimeout = 3000;

	/* Lista dei listeners da informare degli eventi di comunicazione con il socket */
	private final ArrayList<SocketManagerListener> iListenerList = new ArrayList<>();
	/**
	 * Returns the list object itself, so anything added through it is reached by forwardEvent.
	 */
	public  ArrayList<SocketManagerListener> getListenerList() { return this.iListenerList; }
	public  void addSocketListener( final SocketManagerListener aListener) { this.getListenerList().add(aListener); }

	/**
	 * Diffonde il pacchetto dati verso i listeners di eventi per il socket
	 * @param aEvent
	 */
	public void forwardEvent( SocketManagerEvent aEvent ) 
	{
		final ArrayList<SocketManagerListener> vList = getListenerList();
		// Listeners are called in the order they were added; one that throws stops delivery to
		// those after it and the exception reaches the caller.
		vList.stream().forEach((vSocketManagerListener ) -> {
			vSocketManagerListener.socketEvent( aEvent );
		});
	}
	
	/* Lista dei listeners a cui inoltrare i messaggi di log */
	private final ArrayList<LogReceiverInterface> iLoggerList = new ArrayList<>();
	public  ArrayList<LogReceiverInterface> getLogListenerList() { return this.iLoggerList; }
	public  void addLogListener( final LogReceiverInterface aListener) { this.getLogListenerList().add(aListener); }

	/**
	 * Diffonde il messaggio di log
	 * @param aText
	 */
	public void log( String aText )
	{
		// With no log receivers registered, text goes to standard output instead.
		if ( getLogListenerList().size() > 0) {
			for (LogReceiverInterface vLogger : getLogListenerList()) {
				vLogger.logForward( aText );
			}
		}
		else {
			System.out.println(aText);			
		}
	}

	
	public abstract boolean init( final HashMap<String,String> aModMap);

	abstract public  String  sendCommand( String aCmd);

	abstract public Boolean getConnectionState();

	abstract public boolean unplug();
	
	/**
	 * Integer.parseInt also throws NumberFormatException for null, so a missing key is logged and
	 * yields null; callers must check before unboxing.
	 */
	public Integer getPortFromString(final String val){
		try {
			return Integer.parseInt(val);
		} catch (final NumberFormatException e1) {
			log("Invalid port specification!!!" + e1);
		}
		return null;
	}

	/**
	 * Matches "1" or "true" in any letter case, e.g. "TRUE"; null and every other value give
	 * false.
	 */
	public boolean getTrueFromString(final String val){
		return null != val && ("1".equals(val) || "true".equals(val.toLowerCase()));
	}

	/**
	 * A missing or non-numeric value, null included, gives defaultTimeout (3000); there is no
	 * range check, so "0" or "-5" pass through.
	 */
	public Integer getTimeoutFromString(final String val){
		try {
			return Integer.parseInt(val);
		} catch (final NumberFormatException e1) {
			log("Invalid Timeout! --> default " + defaultTimeout);
		}
		return defaultTimeout;
	}

	/**
	 * Each pair of hex characters becomes one byte, high digit first: "0A1F" gives {0x0A, 0x1F}.
	 * An odd length makes charAt(i + 1) throw StringIndexOutOfBoundsException on the last pair.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		String sf = "";
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public byte[] encodeString(String s) throws UnsupportedEncodingException {
		final String STA0 = "0x";
		// Only a lowercase "0x" prefix selects hex. If hex parsing throws, the message is logged
		// and the whole string, prefix included, is UTF-8 encoded instead.
		if (s.startsWith(STA0)) {
			try {
				String hexDigits = s.replaceFirst(STA0, "");
				byte[] bytesCmd = hexStringToByteArray(hexDigits);
				return bytesCmd;
			} catch (Exception e) {
				log(e.getMessage());
			}
		}
		return s.getBytes("UTF-8");
	}

	/**
	 * Both parts go through encodeString, so either may be hex: command "0x41" with terminator
	 * "0x0D0A" yields the three bytes 0x41, 0x0D, 0x0A. A null or empty terminator returns the
	 * command bytes alone.
	 */
	public byte[] encodeCommand(String cmd, String terminator) throws UnsupportedEncodingException {
		byte[] bytesCmd = encodeString(cmd);
		if (terminator == null || "".equals(terminator)) {
			return bytesCmd;
		}
		byte[] bytesT = encodeString(terminator);
		byte[] c = new byte[bytesCmd.length + bytesT.length];
		System.arraycopy(bytesCmd, 0, c, 0, bytesCmd.length);
		System.arraycopy(bytesT, 0, c, bytesCmd.length, bytesT.length);
		return c;
	}

	/**
	 * Main method to test the SocketManagerTCP management working
	 *
	 * @param args
	 */
	@SuppressWarnings("empty-statement")
	public static void main(String[] args) throws Exception {
		String portaOut = "4100", portaIn = portaOut,
				address = "127.0.0.1", type = "TCP",
				command = "TEST", terminator = "0";
		HashMap<String, String> mappa = new HashMap<>();
		if (args.length >= 1) {
			command = args[0];
		}
		if (args.length >= 2) {
			address = args[1];
		}
		if (args.length >= 3) {
			portaOut = args[2];
		}
		if (args.length >= 4) {
			portaIn = args[3];
		}

		mappa.put("Command", command);
		mappa.put("Terminator", terminator);
		mappa.put("PortaOut", portaOut);
		mappa.put("Indirizzo", address);
		mappa.put("Debug", "1");

		// Equal PortaIn and PortaOut make SocketManagerTCP.init mark the connection persistent and
		// start its read thread.
		HashMap<String, String> mappaSer = new HashMap<String, String>();
		mappaSer.put("Timeout", "4000");
		mappaSer.put("PortaIn", "4100");
		mappaSer.put("PortaOut", "4100");
		mappaSer.put("DimPacket", "240");
		mappaSer.put("Indirizzo", "127.0.0.1");
		mappaSer.put("Debug", "1");
		mappaSer.put("Terminator", "CR");
		mappaSer.put("ResponseTerminator", "\r\n");// \r, \n, \r\n

		// Terminator and ResponseTerminator are overwritten with strings built from raw bytes;
		// SocketManagerTCP.init then passes them through its CR/LF substitution.
		byte[] byteArray = { 0x5C, 0x72 };
		mappaSer.put("Terminator", new String(byteArray));

		byteArray = new byte[]{0x6b, 0x67, 0x20, 0x20, 0x5c, 0x72, 0x5c, 0x6e};
		mappaSer.put("ResponseTerminator", new String(byteArray));

		SocketManager vSocketManagerServ = new SocketManagerTCP();
		String r = "TEST";

		if (vSocketManagerServ.init(mappaSer)) {
			System.out.println("Server avviato correttamente.");

			// Sends "DAS1" every three seconds, 25 times in all (about 75 seconds), printing each
			// reply. It then calls unplug to end the server thread.
			Thread readingTrd = new Thread() {
				SocketManager sPass = vSocketManagerServ;
				boolean unplug = false;

				@Override
				public void run() {

					boolean stop = false;
					int i = 0;

					if (!unplug) {
						while (!stop) {
							String str = "DAS1";
							System.out.println( sPass.sendCommand(str) );
							i++;
							try {
								sleep(3000);
							} catch (InterruptedException ex) {
								System.out.println(ex.getMessage());
							}

							if (i == 25) {
								stop = true;
							}
						}
					} else {
						try {
							sleep(10000);
						} catch (InterruptedException ex) {
							System.out.println(ex.getMessage());
						}
					}

					sPass.unplug();
				}

			};
			readingTrd.start();
		} else {
			System.out.println("Server in stop.");
		}
	}
}
