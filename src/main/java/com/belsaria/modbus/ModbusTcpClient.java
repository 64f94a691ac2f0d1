package com.belsaria.modbus;

import com.belsaria.common.Transport;

/**
 * Modbus Client class that is specialized for using TCP/IP as the
 * transport layer.
 */
public class ModbusTcpClient extends ModbusClient {
    /**
     * Constructor for singleton class is private.
     */
    private ModbusTcpClient() {
    }

    /**
     * Method returns this client if one exists already, otherwise
     * a new instance of this object is created.
     * @return Modbus Client Object
     */
    public synchronized static ModbusClient getInstance() {
        // The instance is shared through ModbusClient.instance, so the first subclass to create it
        // wins.
        if (instance == null) {
            instance = new ModbusTcpClient();
        }

        return instance;
    }

    /**
     * Default Port method implementation. TCP defaults to port 502.
     * @return the default port as mandated by Modbus specification for TCP/IP.
     */
    protected final int getDefaultPort() {
        return 502;
    }

    /**
     * Method creates a backing transport for the client which is the TCP layer.
     * It is used to send the data that is compiled by the modbus protocol in
     * the ModbusProtocol to the remode server.
     * @return a Modbus TCP Transport object ready for use.
     */
    protected final Transport createTransport() {
        return new ModbusTcpTransport(host, port);
    }
}
