/*
 * TCP implementation of SocketManager that runs either as a per-call client or, when the in port
 * equals the out port, over one persistent connection. init reads the configuration map and
 * converts terminator names and escape sequences. If an in port parses, it also starts a
 * TCPReadThread that is given this instance. sendCommand frames and writes one command, and reads
 * a reply only in non-persistent mode with WaitResp set. unplug ends the read thread and waits up
 * to ten seconds for it to finish.
 */
package com.telbetix.iotspi.socketManager;

import com.telbetix.iotspi.socketManager.listener.SocketManagerEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

public class SocketManagerTCP extends SocketManager
{
	/**
	 * Text equal to this after trimming sets stopserver in manageDataInStream; unplug sends it to
	 * end a non-persistent server session.
	 */
	private static final String END_WAITING = "*ENDSERVER*";

	public static final String CR = "\r";
	public static final String LF = "\n";
	public static final String CRLF = CR+LF;

	/**
	 * Each is null after init when its configured value is not an integer; equal values make the
	 * manager persistent.
	 */
	private Integer portaIn = 0,
			portaOut = 0;
	private String address;

	/**
	 * Bytes appended to each outgoing command. init replaces this default with the converted
	 * Terminator entry, which becomes CRLF when the entry is absent.
	 */
	private String terminator = CRLF;
	
	/**
	 * When null or empty, manageDataInStream stops at the first non-empty read instead of
	 * accumulating until this sequence appears.
	 */
	private String responseTerminator;
	boolean waitResp = false;
	/**
	 * Zero means unframed data. Any other value turns on one-byte length prefixes for reading and
	 * writing, and fixes the size of each outgoing packet.
	 */
	private int dimPacket = 0;
    /**
     * In milliseconds; used for connect, for the per-call socket's read timeout and as the polling
     * budget of manageDataInStream.
     */
    private int timeout = 3000;

    private boolean persistent = false;

	/**
	 * resVal holds the last text read; stopserver is true only when that text was END_WAITING.
	 */
	public class ReadResult {
		public String resVal = "";
		public boolean stopserver = false;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public Integer getPortaIn() {
		return portaIn;
	}

	/**
	 * Null maps to CRLF, and the names CR, LF and CRLF map to their control characters. Any other
	 * string has every CRFromAS sequence replaced with replacerCR and every LFFromAS with
	 * replacerLF, so an empty string comes back unchanged.
	 */
	private String replaceCRandLFString( String term ) {
		String result = term;
		final String CRFromAS 	  = new String( new byte[]{0x5c ,0x72} );
		final String replacerCR   = new String( new byte[]{0x0D} ); 

		final String LFFromAS 	  = new String( new byte[]{0x5C ,0x6E} );
		final String replacerLF   = new String( new byte[]{0x0A} ); 

		if(term == null) return CRLF;
		else if("CR".equals(term)) return CR;
		else if("LF".equals(term)) return LF;
		else if("CRLF".equals(term)) return CRLF;

		while (result.contains(CRFromAS) ) {
			log( "SocketTCP INIT - Replacing bytes" + Arrays.toString( CRFromAS.getBytes() )+ " to " + Arrays.toString( replacerCR.getBytes() ) );
			result = result.replace(CRFromAS, replacerCR);    
		}
		while (result.contains(LFFromAS) ) {
			log( "SocketTCP INIT - Replacing bytes" + Arrays.toString( LFFromAS.getBytes() )+ " to " + Arrays.toString( replacerLF.getBytes() ) );
			result = result.replace(LFFromAS, replacerLF);    
		}
		return result;
	}

	/**
	 * A bad port or missing address is only logged, so init still returns true and the problem
	 * shows later in sendCommand. It returns false only when an exception is thrown during setup,
	 * for instance with a null map.
	 */
	@Override
	public  boolean init(final HashMap<String, String> mappa){
		try{
			timeout = getTimeoutFromString(mappa.get("Timeout"));
			log("SocketTCP "+" - Timeout: " + timeout);
			try {
				// A missing key also throws NumberFormatException here, so absence means unframed
				// (0).
				dimPacket = Integer.parseInt(mappa.get("DimPacket"));
				log("SocketTCP "+" - DimPacket: " + dimPacket);
			} catch (NumberFormatException e1) {
				dimPacket = 0;
				log("SocketTCP "+" - DimPacket: " + dimPacket+"  NumberFormatException");
			}

			debug = getTrueFromString(mappa.get("Debug"));
			log("SocketTCP INIT Cli - Debug: " + debug);

			log(" ------------------- " );
			log("    CLIENT" );
			log(" ------------------- " );
			portaOut = getPortFromString(mappa.get("PortaOut"));
			if((portaOut==null)){
				log("SocketTCP INIT Cli - Client Port error!: " + portaOut);
				log("SocketTCP INIT Cli - sendCommand not enabled");
			}
			else 
				log("SocketTCP INIT Cli - Port: " + portaOut);

			address = mappa.get("Indirizzo");
			if((address == null)){
				log("SocketTCP INIT Cli - IP Address error!");
				log("SocketTCP INIT Cli - sendCommand not enabled");
			}
			else 
				log("SocketTCP INIT Cli - IP Address: " + address);

			waitResp = getTrueFromString(mappa.get("WaitResp"));
			log("SocketTCP INIT Cli - WaitResp: " + waitResp);
			
			terminator = mappa.get("Terminator");
			log("SocketTCP INIT Cli - Terminator string: " + terminator );

			// The raw value was logged above; the stored terminator is the converted one.
			terminator = replaceCRandLFString( mappa.get("Terminator") );

			log(" ------------------- " );
			log("    SERVER" );
			log(" ------------------- " );
			
			responseTerminator = mappa.get("ResponseTerminator");
			// Conversion runs only for a non-empty value, so an absent entry stays null rather
			// than becoming CRLF as Terminator does.
			if( responseTerminator != null && !responseTerminator.isEmpty() ) {
				log("SocketTCP INIT Ser - Response terminator: " + responseTerminator);

				responseTerminator = replaceCRandLFString( responseTerminator );
			}

			portaIn = getPortFromString(mappa.get("PortaIn"));
			if((portaIn==null)){
				log("SocketTCP INIT Ser - Server port error! " + portaIn);
				log("SocketTCP INIT Ser - Server mode not enabled");
				log(" ------------------- " );
			}
			else {
				log("SocketTCP INIT Ser - Server Port: " + portaIn);
				// A null portaOut never equals a parsed portaIn, so persistent mode needs both
				// ports to parse.
				if (portaIn.equals(portaOut)) {
					persistent = true;
					log("SocketTCP INIT Ser - Connessione persistente");
				}
				log(" ------------------- " );
				// Runs after every field above is assigned, so the read thread starts with the
				// final configuration.
				startServerThread();
			}
			return true;
		} catch (Exception e) {
			log("SocketTCP: errore init --> " + e.getMessage());
			System.err.println(e);
		}
		return false;
	}

	public boolean debug = false;
	TCPReadThread readingTrd;

	private void startServerThread() 
	{
		SocketManagerTCP sPass = this;
		readingTrd = new TCPReadThread(this);
		readingTrd.start();
    }

	Socket persistentSocket = null;
	private DataOutputStream persistentdataOutStream  = null;

	/**
	 * Returns null when not persistent. Otherwise it keeps the current socket while it is
	 * connected and open. When the socket is null, unconnected or closed, it reconnects with
	 * keep-alive and the configured connect timeout and replaces persistentdataOutStream, so
	 * sendCommand writes to the new connection.
	 */
	public Socket createPeristentSocket() throws IOException {
		if (persistent) {
			if (null == persistentSocket || persistentSocket.isConnected() == false || persistentSocket.isClosed()) {
				// An open socket that never connected is closed before it is replaced.
				if (null != persistentSocket && persistentSocket.isClosed() == false) {
					persistentSocket.close();
				}
				// Create & connect persistent socket
				log("Create & Connect persistent connection (invoke)... " + address + ":" + portaOut);
				persistentSocket = new Socket();

				// setKeepAlive
				persistentSocket.setKeepAlive(true);
				persistentSocket.connect(new InetSocketAddress(address, portaOut), timeout);
				BufferedOutputStream buffdataOutStream = new BufferedOutputStream(persistentSocket.getOutputStream());
				persistentdataOutStream = new DataOutputStream(buffdataOutStream);
			}
			return persistentSocket;
		}
		return null;
	}

	  /**
	   * Polls until a read yields non-empty text, sleeping 100 ms after each attempt. In
	   * non-persistent mode it gives up after timeout / 100 attempts (4000 ms gives 40); in
	   * persistent mode it keeps trying. Each read blocks until data arrives, or until the
	   * socket's read timeout, if set, throws.
	   */
	  public ReadResult manageDataInStream(int timeout, BufferedInputStream dataInStream, boolean sendEvent) 
		throws IOException, InterruptedException 
	{
		ReadResult res = new ReadResult();
		String line = "";
		boolean stopserver = false;
		int buffSize = 32000;
		int readSize = 0;
		
		int nCicli = timeout / 100;
		boolean tryAgain = true;
		
		int ciclo = 0;
		while(tryAgain)
		{
			// legge tutti i dati disponibili 
			buffSize = dataInStream.available();
			
			// se non vi sono dati attualmente disponibili per la lettura si usa un buffer di grandezza default
			if ( buffSize <= 0) {
				buffSize = 32000;
			}
			
			// available() is only a size hint; with nothing pending, the 32000-byte default lets
			// read take whatever arrives next.
			byte[] buffer = new byte[buffSize];
	
			readSize = 0;
			StringBuilder message = new StringBuilder();
			if ( responseTerminator != null &&  !responseTerminator.isEmpty()) {
				// Reads are appended until the text so far contains responseTerminator or the
				// stream ends; the terminator stays in the returned text.
				while (!message.toString().contains(responseTerminator) && readSize >= 0) 
				{
					readSize = dataInStream.read(buffer);
					if (readSize > 0) {
						int readBegin = 0;
						if (dimPacket != 0) {
							boolean loop = true;
							// Each packet is a length byte followed by that many UTF-8 bytes. With
							// buffer {3,'a','b','c',2,'d','e'} and readSize 7, 0+3+1=4 < 7 gives
							// "abc" and readBegin 4. Then 4+2+1=7 is not < 7, so bytes 5..6 give
							// "de" and the loop ends. The last packet in a read always runs to
							// readSize, whatever its length byte says.
							while (loop) {
								int packetSize = (int) (buffer[readBegin] & 0xFF);
								if ( (readBegin + packetSize + 1) < readSize ) {
									line = new String(Arrays.copyOfRange(buffer, readBegin + 1, readBegin + packetSize + 1), Charset.forName("UTF-8"));
									readBegin += packetSize + 1;
								} else {
									line = new String(Arrays.copyOfRange(buffer, readBegin + 1, readSize), Charset.forName("UTF-8"));
									loop = false;
								}
								message.append(line);
							}
						} else {
							line = new String(Arrays.copyOfRange(buffer, readBegin, readSize), Charset.forName("UTF-8"));
							message.append(line);
						}
					} else if (readSize < 0) {
						// At end of stream the stream is closed, and readSize -1 ends the inner
						// loop.
						dataInStream.close();
					}
				}
				line = message.toString();
			} else {
				int readBegin = 0;
				readSize = dataInStream.read(buffer);
				if (readSize > 0) {
					if (dimPacket != 0) {
						boolean loop = true;
						while (loop) {
							int packetSize = (int) (buffer[readBegin] & 0xFF);
							if ((readBegin + packetSize + 1) < readSize ) {
								line = new String(Arrays.copyOfRange(buffer, readBegin + 1, readBegin + packetSize + 1), Charset.forName("UTF-8"));
								readBegin += packetSize + 1;
							} else {
								line = new String(Arrays.copyOfRange(buffer, readBegin + 1, readSize), Charset.forName("UTF-8"));
								loop = false;
							}
							message.append(line);
						}
						line = message.toString();
					} else {
						line = new String(Arrays.copyOfRange(buffer, readBegin, readSize), Charset.forName("UTF-8"));
					}
				} else if (readSize < 0) {
					dataInStream.close();
				}
			}
			
			// An empty read leaves tryAgain set, so the loop polls again.
			if (line.length() > 0) {
				if(debug)
					log("Received: " + line);
				res.resVal = line;
				// Returns before forwarding, so END_WAITING never reaches listeners.
				if ( END_WAITING.equals(line.trim()) ){
					res.stopserver = true;
					return res;
				}

				if( sendEvent ) {
					forwardEvent(new SocketManagerEvent(line));
				}
				tryAgain = false;
			}

			// This sleep also runs after data was read, just before the loop exits.
			Thread.sleep(100);
			ciclo++;
			if (ciclo >= nCicli && !persistent) // sempre in persistent...
				tryAgain = false;
		}
		res.stopserver = stopserver;
		return res;
	}

	/**
	 * Invia comando al destinatario specificato nella inizializzazione.
	 * 
	 * @param aCmd
	 * @return
	 */
	@Override
	public String sendCommand(String aCmd) {
		// Returns "*Ok" when the bytes were written and no reply is read. It returns the reply
		// text in non-persistent mode with WaitResp, "*Error - No connection" when persistent with
		// no socket, and "*Error - " plus the exception message on failure.
		String vRet = "*Error";
		Socket socket = null;
		boolean wait = true;
		try {
			if (debug) {
				log("SocketTCP: sendCommand: " + aCmd +" "+ terminator);
			}

			BufferedInputStream buffdataInStream = null;
			BufferedOutputStream buffdataOutStream = null;
			DataOutputStream dataOutStream = null;

			// Check persistent socket
			if (persistent) {
				// The persistent socket is not created here; createPeristentSocket must have
				// connected it first, otherwise dataOutStream stays null.
				if (null != persistentSocket) {
					if (null == persistentdataOutStream) {
						buffdataOutStream = new BufferedOutputStream(persistentSocket.getOutputStream());
						persistentdataOutStream = new DataOutputStream(buffdataOutStream);
					}
					dataOutStream = persistentdataOutStream;
				}
			} else // Non persistent, create socket
			{
				// A fresh connection for each call, with the timeout applied to connect and to
				// each read of the reply.
				socket = new Socket();
				socket.setSoTimeout(timeout);
				socket.connect(new InetSocketAddress(address, portaOut), timeout);
				buffdataOutStream = new BufferedOutputStream(socket.getOutputStream());
				dataOutStream = new DataOutputStream(buffdataOutStream);
			}

			if (null == dataOutStream) {
				return "*Error - No connection";
			} else {
				byte[] bytes;
				// Framed mode puts the character count of aCmd plus terminator in the first byte
				// and pads with zero bytes or cuts to exactly dimPacket bytes. For "DAS1" with
				// CRLF and dimPacket 240, the count is 6, the seven bytes "0DAS1\r\n" are padded
				// to 240, and byte 0 becomes 6. Here the terminator is not hex-decoded as
				// encodeCommand would do.
				if (dimPacket != 0) {
					byte l = (byte) (aCmd + terminator).length();
					byte[] bytesCmd = ("0" + aCmd + terminator).getBytes("UTF-8");
					bytes = Arrays.copyOfRange(bytesCmd, 0, dimPacket);
					bytes[0] = l;
				} else {
					bytes = encodeCommand(aCmd, terminator);
				}

				dataOutStream.write(bytes);
				dataOutStream.flush();

				if (!persistent) {
					DataInputStream dataInStream = null;

					if (waitResp) {
						// The reply is read with sendEvent false, so it goes only to the caller
						// and not to listeners.
						Thread.sleep(50);

						buffdataInStream = new BufferedInputStream(socket.getInputStream());
						dataInStream = new DataInputStream(buffdataInStream);
						ReadResult res = manageDataInStream(timeout, buffdataInStream, false);
						vRet = res.resVal;
					} else {
						vRet = "*Ok";
					}

					if (null != dataInStream) {
						dataInStream.close();
						if (null != buffdataInStream) {
							try {
								buffdataInStream.close();
							} catch (Exception e) {
								log("SocketTCP: sendCommand - error " + e.getMessage());
							}
						}
					}
					if (null != socket) {
						try {
							socket.close();
							dataOutStream.close();
							buffdataOutStream.close();
						} catch (Exception e) {
							log("SocketTCP: sendCommand - error " + e.getMessage());
						}
					}
				} else {
					vRet = "*Ok";
				}
			}
		} catch (Exception e) {
			log("SocketTCP: sendCommand - error " + e.getMessage());
			System.err.println(e);
			vRet = "*Error - " + e.getMessage();
			// Only a per-call socket is closed on failure; the persistent socket is left as it is.
			if (null != socket) {
				try {
					socket.close();
				} catch (IOException e2) {
					log("SocketTCP: sendCommand - error " + e2.getMessage());
				}
			}
		}
		return vRet;
	}
	
	/**
	 * Chiude il listener server per Stop/Exit
	 * @return
	 */
	@Override
	public boolean unplug()
	{
		// Returns true when no read thread exists or it ends within about ten one-second polls,
		// and false when it is still alive or an exception occurs.
		boolean ret = true;
		log("SocketTCP: unplug start");
		
		try {

			if( readingTrd != null ) // Il server puo' essere stato configurato
			{				
				if (persistent) {
					// Persistent mode calls stop on the reader directly instead of sending
					// END_WAITING.
					readingTrd.stop();
				} else {
					// Parte proprietaria del SocketManager TCP.Server

					HashMap<String, String> mappaSer = new HashMap<String, String>();
					// A throwaway client aimed at this manager's own in port on 127.0.0.1. Without
					// PortaIn it starts no server thread, and without WaitResp it does not read.
					// The empty Terminator stays empty after conversion, and DimPacket is copied
					// so a framed server gets END_WAITING in its own framing.
					mappaSer.put("Timeout", "4000");
					mappaSer.put("PortaOut", portaIn.toString());
					mappaSer.put("Indirizzo", "127.0.0.1");
					mappaSer.put("Terminator", "");
					mappaSer.put("DimPacket", String.valueOf(dimPacket));

					SocketManager vSocketManagerCli = new SocketManagerTCP();
					if (vSocketManagerCli.init(mappaSer)) {
						vSocketManagerCli.sendCommand(END_WAITING);	// questo mette fine alla sessione di ascolto del SocketManagerTCP.Server
					}
				}

				// Attende che il thread porti a termine chiusura
				int i = 0;				
				while (readingTrd.isAlive() && i < 10 ) {//maximum 10 seconds
					i++;
					Thread.sleep(1000);
					log("SocketTCP: unplug - thread isAlive!");
				}

				if( readingTrd.isAlive() ) 
				{
					log("SocketTCP: unplug - Server non chiuso correttamente" );
					ret = false;
				}
			}
		} catch (Exception e) {
			log("SocketTCP: unplug - " + e.getMessage());
			System.err.println(e);
			ret = false;
		}
		log("SocketTCP: unplug end");
		return ret;
	}

	/**
	 * Null means no read thread is running; otherwise the thread's own connection state is
	 * returned.
	 */
	@Override
	public Boolean getConnectionState() {
		if (readingTrd != null && readingTrd.isAlive()) {
			return readingTrd.getStateConnection();
		}
		return null;
	}
}
