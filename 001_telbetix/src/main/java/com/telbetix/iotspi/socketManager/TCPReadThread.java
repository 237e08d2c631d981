/*
 * Runs the inbound side of a TCP link on its own thread and hands every read to the owning
 * SocketManagerTCP through manageDataInStream. run picks one of two modes from man.isPersistent():
 * a loop that keeps one socket from createPeristentSocket open and reopens it after each failure,
 * or a ServerSocket on getPortaIn() that accepts connections one at a time. start must be called
 * to launch the worker. stop raises stopThread and closes the current stream so that a blocked
 * read ends. stateConnection is volatile so other threads can read it through getStateConnection.
 */
package com.telbetix.iotspi.socketManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Thread per la lettura della connessione TCP
 *
 */
public class TCPReadThread implements Runnable {
    /**
     * Stato connessione
     */
    private volatile boolean stateConnection = false;
    /**
     * riferimento socket manager
     */
    public SocketManagerTCP man = null;
    /**
     * flag di stop thread
     */
    volatile boolean stopThread = false;

    private Thread worker;

    /**
     * Stream di input
     */
    DataInputStream dataInStream = null;

    /**
     * Each call wraps this same Runnable in a new worker thread, and isAlive reflects only the
     * latest one.
     */
    public void start() {
        worker = new Thread(this);
        worker.start();
    }

    public void stop() {
        stopThread = true;
        try {
            if ( null != dataInStream ) {
                // Closing the stream also closes the socket's input, so a read blocked inside
                // manageDataInStream throws and the loop then sees stopThread. A blocked accept in
                // server mode is not woken by this, so there the flag is seen after the next
                // connection.
                dataInStream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns false before start has been called.
     */
    public boolean isAlive() {
        return ( null != worker && worker.isAlive() );
    }

    /**
     * Costruttore
     *
     * @param manager
     */
    public TCPReadThread(SocketManagerTCP manager) {
        man = manager;
    }

    /**
     * Log adapter alla classe socketmanager
     */
    public void log(String s) {
        man.log(s);
    }

    /**
     * Metodo di Run.
     *
     * Verifica la richiesta di connessione necessaria.
     * In base a questo scala al metodo di gestione richiesto
     *
     *
     */
    @Override
    public void run() {
        if (man.isPersistent()) {
            runPersistentConnection();
        } else {
            runServer();
        }
    }

    /**
     * Esegue la connessione persistente
     * con il partner IoT
     */
    public void runPersistentConnection() {
        boolean stopserver = false;
        try {
            Socket socket = null;
            while (!stopserver && !stopThread) {
                try {
                    // Reconnects when there is no socket or the previous one was closed by the
                    // finally block below, so every failure leads to a new socket on the next
                    // pass.
                    if (socket == null || !socket.isConnected() || socket.isClosed()) {
                        stateConnection = false;
                        socket = man.createPeristentSocket();
                    }
                    log("TCP Server - Established connection: "
                            + socket.getLocalSocketAddress().toString());
                    stateConnection = true;

                    BufferedInputStream buffdataInStream = new BufferedInputStream(socket.getInputStream());
                    dataInStream = new DataInputStream(buffdataInStream);

                    try {
                        // Set aside up to 4000 bytes at a time
                        int buffSize = 4000;
                        // Keeps reading the same connection until manageDataInStream reports
                        // stopserver, stop() is called, or the socket closes.
                        while (!stopThread && !stopserver) {
                            if (null == socket || !socket.isConnected()
                                    || socket.isClosed()) {
                                break;
                            }
                            SocketManagerTCP.ReadResult res = man.manageDataInStream(buffSize,
                                    buffdataInStream, true);
                            stopserver = res.stopserver;
                        } // while
                    } catch (Exception ex) {
                        stateConnection = false;
                        log("TCP Server ERROR Reading: " + ex.getMessage());
                        System.err.println(ex);
                    } finally {

                        // Closing here makes the outer check see socket.isClosed(), which forces a
                        // reconnect.
                        log("Chiusura socket e stream");
                        stateConnection = false;
                        try {
                            if (dataInStream != null) {
                                dataInStream.close();
                            }
                            if (socket != null) {
                                socket.close();
                            }
                        } catch (Exception exs) {
                            log(exs.getMessage());
                            System.err.println(exs);
                        }

                    }
                } catch (Exception e) {
                    log("TCP Server ERROR: " + e.getMessage());
                    stateConnection = false;
                    System.err.println(e);

                    try {
                        // Waits 5 seconds after a failed connect or setup before retrying; this
                        // mode has no retry limit, and only stopThread or stopserver end it.
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        log("TCP Server ERROR (sleep): " + ex.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            log(ex.getMessage());
            System.err.println(ex);
        }
        log("TCP Server stop");
        stateConnection = false;

    }

    /**
     * Esegue la modalita server TCP
     */
    public void runServer() {
        boolean stopserver = false;
        int i = 0;
        try {
            // If the port cannot be bound, the outer catch logs the error and the thread ends at
            // once.
            ServerSocket serverSocket = new ServerSocket(man.getPortaIn());

            while (!stopserver && !stopThread) {
                try {
                    Socket socket = serverSocket.accept();
                    log("TCP Server - Established connection: "
                            + socket.getLocalSocketAddress().toString());

                    BufferedInputStream buffdataInStream = new BufferedInputStream(socket.getInputStream());
                    dataInStream = new DataInputStream(buffdataInStream);

                    try {
                        // Set aside up to 4000 bytes at a time
                        int buffSize = 4000;
                        // Each accepted connection gets a single manageDataInStream call and is
                        // then closed in the finally block.
                        SocketManagerTCP.ReadResult res = man.manageDataInStream(buffSize, buffdataInStream, true);
                        stopserver = res.stopserver;
                    } catch (Exception ex) {
                        log("TCP Server ERROR Reading: " + ex.getMessage());
                        System.err.println(ex);
                    } finally {
                        try {
                            if (dataInStream != null) {
                                dataInStream.close();
                            }
                            if (socket != null) {
                                socket.close();
                            }
                        } catch (Exception exs) {
                            log(exs.getMessage());
                            System.err.println(exs);
                        }
                    }
                } catch (Exception e) {
                    System.err.println(e);
                    log("TCP Server ERROR: " + e.getMessage());
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException ex) {
                        log("TCP Server ERROR (sleep): " + e.getMessage());
                        stopserver = false;
                    }
                    // i is never reset in this mode, so 120 failures in total, each followed by a
                    // 10-second pause, stop the server.
                    i++;
                    if (i == 120) {
                        stopserver = true;
                    }
                }
            }
            serverSocket.close();
        } catch (Exception ex) {
            log(ex.getMessage());
            System.err.println(ex);
        }
        log("TCP Server stop");
    }

    /**
     * Return the field stateConnection
     *
     * @return
     */
    public boolean getStateConnection() {
        return stateConnection;
    }
}
