package com.belsaria.modbus;

import com.belsaria.common.Transport;

/**
 * The ModbusClient class is a base class for Modbus clients that opens
 * a socket and allows the main application to communicate with a remote
 * modbus communication partner. In applications currently Modbus TCP/IP is
 * the only used implemented transport and is provided with the
 * ModbusTcpClient class.
 * These derived classes override the createTransport method to create and
 * proper communication port they provide, but after that it is possible
 * to write application that API to the modbus function using this class.
 */
public abstract class ModbusClient {
    protected static ModbusClient instance = null;

    protected String   host;
    protected int      port;

    private ModbusProtocol protocol;
    private int        connectCount = 0;
    private Transport  transport = null;

    /**
     * Constructor is protected as this class is intended to be
     * extended without making either public.
     */
    protected ModbusClient() {
        protocol = new ModbusProtocol();
    }

    /**
     * This method initializes the transport layer for the modbus client
     * using the default port of the client, 502 for Modbus TCP/IP.
     * @param host a String containig the DNS name or IP address
     * of host you wished to connect to.
     */
    public synchronized void connectToHost(String host) {
        connect(host, getDefaultPort());
    }

    /**
     * This method connects to a specified host and port.
     * @param host a String containig the DNS name or IP address
     * of host you wished to connect to. If an empty
     * string is specified, the software will try to
     * connect to the local host. 127.0.0.1 may be
     * used to avoid the DNS lookup.
     * @param port the port to which the system should connect to
     */
    public synchronized void connect(String host, int port) {
        // Only the first call opens a connection; later calls just increment the count and ignore
        // the new host and port.
        if (connectCount++ == 0) {
            this.host = host;
            this.port = port;

            System.out.print("Performing connect on" + (this.host.length() == 0 ? "localhost" : this.host) 
                + ":" + this.port + "...");

            openTransport();

            System.out.println("OK");
        }
    }

    /**
     * Method tries to reconnect to a given server after a connection (transport) 
     * disconnect has occurred. Does nothing if a transport is still present.
     */
    public synchronized void reconnect() {
        // Reconnects only after handleIoError has dropped the transport.
        if (protocol.getTransport() != null) {
            return;
        }

        System.out.print("Performing reconnect on " + (this.host.length() == 0 ? "localhost" : this.host) 
            + ":" + this.port + "...");

        openTransport();
        System.out.println("OK");
    }

    /**
     * Returns a reference to the ModbusProtocol API of the ModbusClient
     * @return A reference to the ModbusProtocol currently used
     * in communication with remote device.
     */
    public synchronized ModbusProtocol getProtocol() {
        return protocol;
    }

    /**
     * Protected defaut port selector that should always be ovveriden
     * in extensions of this class.
     */
    protected abstract int getDefaultPort();

    /**
     * Subclasses build their transport from the host and port fields, which connect sets before
     * calling this.
     */
    protected abstract Transport createTransport();

    /**
     * Method creates the transport to use to communicate with the remote
     * device and set the transport to the protocol. 
     */
    private final void openTransport() {
        transport = createTransport();
        protocol.setTransport(transport);
    }
}
