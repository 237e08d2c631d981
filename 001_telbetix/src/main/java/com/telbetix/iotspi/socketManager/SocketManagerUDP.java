/*
 * Bridges a device over UDP in both directions: init reads its settings from a string map, starts
 * a background receiver when an inbound port is given, and prepares one-shot outbound commands.
 * The receiver thread turns every datagram arriving on portaIn into a SocketManagerEvent for the
 * manager's listeners and can echo it back. sendCommand opens a new socket for each call to
 * address and portaOut, and can wait up to timeout milliseconds for one reply. unplug stops the
 * receiver by sending it the END_WAITING sentinel over loopback, so it only has work to do after
 * init has started the thread.
 */
package com.telbetix.iotspi.socketManager;

import com.telbetix.iotspi.socketManager.listener.SocketManagerEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;

public class SocketManagerUDP extends SocketManager {

    /**
     * Messaggio che chiude il server UDP in ascolto
     */
    private static final String END_WAITING = "*ENDSERVER*";
    /**
     * Porta ip per la stringa in ingresso
     */
    private Integer portaIn;

    /**
     * Flag util echo di risposta dalla rpg
     */
    private boolean echo;
    /**
     * Porta ip per la stringa in uscita
     */
    private Integer portaOut = Integer.valueOf(0);

    /**
     * Indirizzo ip
     */
    private String address;
    /**
     * Attesa di risposta
     */
    boolean waitResp = false;

    /**
     * Timeout read response
     */
    private Integer timeout = Integer.valueOf(3000);

    /**
     * Reads the keys Timeout, PortaOut, Indirizzo, WaitResp, PortaIn and Echo. A missing address
     * or outbound port is only logged, so init still returns true and later sendCommand calls
     * return an *Error string. False comes back only when something throws, for example when the
     * map is null.
     */
    @Override
    public boolean init(HashMap<String, String> mappa) {
        try {
            this.timeout = getTimeoutFromString(mappa.get("Timeout"));
            log("SocketTCP  - Timeout: " + this.timeout);

            log(" ---- ");
            
            this.portaOut = getPortFromString(mappa.get("PortaOut"));
            if ( null == this.portaOut ) {
                log("SocketUDP INIT Cli - Client Port error!: " + this.portaOut);
                log("SocketUDP INIT Cli - sendCommand not enabled");
            } else {
                log("SocketUDP INIT Cli - Port: " + this.portaOut);
            }

            this.address = mappa.get("Indirizzo");
            if ( null == this.address ) {
                log("SocketUDP INIT Cli - IP Address error!");
                log("SocketUDP INIT Cli - sendCommand not enabled");
            } else {
                log("SocketUDP INIT Cli - IP Address: " + this.address);
            }
            
            if (null != mappa.get("WaitResp") && "1".equals(mappa.get("WaitResp"))) {
                waitResp = true;
            }
            log("SocketUDP INIT Cli - WaitResp: " + waitResp);

            log(" ----- ");
            

            this.portaIn = getPortFromString(mappa.get("PortaIn"));
            if ( null == this.portaIn ) {
                log("SocketUDP INIT - Server UDP non inizializzato! " + this.portaIn);
            } else {
                log("SocketUDP INIT - Starting Server UDP! Port: " + this.portaIn);
                // Echo is read only in this branch, so without PortaIn it stays false.
                if ("1".equals(mappa.get("Echo"))) {
                    echo = true;
                }
                log("SocketUDP INIT - Server Echo: " + echo);
                // Called last, after every field the thread reads has been set.
                startServerThread();
            }

            return true;

        } catch (Exception e) {
            log("SocketUDP: errore init" + e.getMessage());
            System.err.println(e);
            return false;
        }
    }

    /**
     * Inner Thread
     */
    Thread readingTrd;

    private void startServerThread() {
        final SocketManagerUDP sPass = this;
        // The anonymous thread keeps a reference to this manager so that its log override sends
        // messages through the manager's log.
        readingTrd = new Thread() {
            SocketManagerUDP man = sPass;

            public void log(String s) {
                this.man.log(s);
            }

            @Override
            public void run() {
                DatagramSocket dsocket = null;
                // 65536 bytes is larger than the biggest possible UDP payload, so the buffer size
                // never cuts a datagram short.
                byte[] buffer = new byte[65536];
                int i = 0;
                boolean goon = true;
                try {

                    // Create a socket to listen on the port.
                    dsocket = new DatagramSocket(SocketManagerUDP.this.portaIn);

                    // Create a packet to receive data into the buffer
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                    // Loop waiting to receive packets and logging them,
                    // until interrupted or told to stop.
                    while (!isInterrupted() && goon) {
                        try {
                            // Wait to receive a datagram
                            dsocket.receive(packet);
                            byte[] data = packet.getData();

                            // Only getLength() bytes are decoded, using the platform default
                            // charset; the rest of the shared buffer may still hold older data.
                            String str = new String(data, 0, packet.getLength());

                            log("Received: "
                                    + packet.getAddress().getHostAddress() + " : "
                                    + packet.getPort() + " - " + str);

                            // The event is fired before the sentinel check, so listeners also
                            // receive END_WAITING.
                            forwardEvent(new SocketManagerEvent(str));
                            // i counts consecutive failures, and each successful receive resets
                            // it.
                            i = 0;
                            if ( END_WAITING.equals(str) ) {
                                goon = false;
                            }
                            
                            if (SocketManagerUDP.this.echo) {

                                try {
                                    // Send the echo packet to the client
                                    str = "ECHO : " + str;
                                    // The reply goes back to the sender's address and port; for
                                    // example "ping" comes back as "ECHO : ping".
                                    DatagramPacket dp = new DatagramPacket(
                                            str.getBytes(), str.getBytes().length,
                                            packet.getAddress(), packet.getPort());
                                    dsocket.send(dp);
                                } catch (Exception e) {
                                    log("UDP Server ERROR (echo): " + e.getMessage());
                                    System.err.println(e);
                                }
                            }
                        } catch (Exception e) {
                            System.err.println(e);
                            log("UDP Server ERROR: " + e.getMessage());
                            try {
                                // Each failure pauses 10 seconds, so 120 consecutive failures mean
                                // about 20 minutes before the loop ends; an interrupt during the
                                // pause ends it at once.
                                Thread.sleep(10000);
                            } catch (InterruptedException ex) {
                                log("UDP Server ERROR (sleep): " + e.getMessage());
                                goon = false;
                            }
                            i++;
                            if (i == 120) {
                                goon = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    log("UDP Server ERROR: " + e.getMessage());
                    System.err.println(e);
                } finally {
                    if (null != dsocket) {
                        dsocket.close();
                        dsocket.disconnect();
                    }
                }
            }

        };
        readingTrd.start();
    }

    /**
     * Returns the reply text when waitResp is set, a fixed *Ok text when it is not, or "*Error - "
     * plus the message when anything throws, including a receive that waits longer than timeout.
     * Each call binds its own ephemeral socket, so a reply must come back to the port the command
     * was sent from.
     */
    @Override
    public String sendCommand(String command) {

        String vRet = "*Error";
        DatagramSocket dsocket = null;
        DatagramPacket packet = null;

        try {

            log("SocketUDP: sendCommand: " + command);

            byte[] bytes = encodeCommand(command, "");

            dsocket = new DatagramSocket();
            // A null address or null portaOut left by init makes this line throw, which leads to
            // the *Error return.
            packet = new DatagramPacket(bytes, bytes.length, new InetSocketAddress(
                    this.address, this.portaOut));
            dsocket.send(packet);
            if (this.waitResp) {
                // Create a packet to receive data into the buffer
                byte[] buffer = new byte[65536];
                packet = new DatagramPacket(buffer, buffer.length);
                dsocket.setSoTimeout(this.timeout);
                dsocket.receive(packet);
                byte[] data = packet.getData();
                vRet = new String(data, 0, packet.getLength());
            } else {
                vRet = "*Ok - Nessuna attesa risposta. Invio inaffidabile";
            }

            // When no reply is awaited, packet is still the outgoing datagram, so the log shows
            // the destination rather than a sender.
            log("sendCommand - risposta: " + packet.getAddress().getHostAddress()
                    + " : " + packet.getPort() + " - " + vRet);

        } catch (Exception e) {
            log("sendCommand - " + e.getMessage());
            System.err.println(e);
            vRet = "*Error - " + e.getMessage();

        } finally {
            if (null != dsocket) {
                dsocket.close();
                dsocket.disconnect();
            }
        }
        return vRet;

    }

    @Override
    public boolean unplug() {
        boolean ret = true;
        try {
            
            if ( this.readingTrd != null ) {
                DatagramSocket dsocket = new DatagramSocket();
                try {
                    DatagramPacket packet = new DatagramPacket(END_WAITING.getBytes(), 
                    END_WAITING.getBytes().length, new InetSocketAddress("127.0.0.1", portaIn));
                    dsocket.send(packet);
                } finally {
                    dsocket.close();
                }
                
                int i = 0;
                while ( this.readingTrd.isAlive() && i < 10 ) {
                    i++;
                    Thread.sleep(1000);
                }
                if ( this.readingTrd.isAlive() ) {
                    log("SocketUDP: unplug - Server non chiuso correttamente");
                    ret = false;
                } else {
                    log("SocketUDP: unplug - Server chiuso correttamente");
                }
                 
            }
            return ret;
        } catch (Exception e) {
            log("SocketUDP: unplug - " + e.getMessage());
            System.err.println(e);
            ret = false;
        } 
        return ret;
    }

    /**
     * Returns null, since no connection state is tracked for UDP.
     */
    @Override
    public Boolean getConnectionState() {
        return null;
    }
}
