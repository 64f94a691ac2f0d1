package com.belsaria.modbus;

import com.belsaria.common.Frame;
import com.belsaria.common.Transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Class that implements a <code>Transport</code> using Modbus over TCP/IP and
 * and a 6 byte Modbus TCP/IP header. This class takes care of managing the 
 * tasks of stripping and filling the header. 
 */
public class ModbusTcpTransport implements Transport {
    private String                  host;
    private int                     port;

    private Socket                  socket;
    /**
     * Reads wait up to 60 s, writes 5 s; the socket timeout is reset before each operation.
     */
    private int                     readTimeout  = 60 * 1000;
    private int                     writeTimeout = 5 * 1000;

    private BufferedInputStream     input;
    private BufferedOutputStream    output;
    private byte []                 responseHeader = new byte[6];
    private byte []                 requestHeader = new byte[6];

    /**
     * Constructor saves the host and port to connect to and opens the connection
     * to the remote server and readies the class to perform transactions.
     * @param host a String containing the host name or IP address to connect to.
     * @param port the TCP/IP port to connect to.
     */
    public ModbusTcpTransport(String host, int port) {
        this.host = host;
        this.port = port;

        open();
    }

    /**
     * Method creates the connection to the chosen host and initializes the input
     * and output streams. The server connection is made in TCP no-delay mode.
     */
    public final int open() {
        // Returns -1 on failure and leaves the streams null, so send then returns -1 rather than
        // throwing.
        int ret = 0;

        try {
            socket = new Socket(host, port);

            socket.setTcpNoDelay(true);

            output = new BufferedOutputStream(socket.getOutputStream());
            input = new BufferedInputStream(socket.getInputStream());
        } catch (IOException e) {
            ret = -1;
        }

        return ret;
    }

    /**
     * Closes the connection to the server and frees the socket.
     */
    public int close() {
        int ret = 0;

        try {
            socket.close();
        } catch (Exception e) {
            ret = -1;
        } finally {
            socket = null;
            input = null;
            output = null;
        }

        return ret;
    }

    /**
     * Method sends the specified modbus frame over the network as a Modbus TCP frame.
     * It takes care of generating the proper header and sending it. Method flushes the
     * send buffer before returning.
     * @param frame Modbus TCP Frame to send.
     * @return <code>0</code> for success, otherwise a negative error code.
     */
    public int send(Frame frame) {
        if (output == null) {
            return -1;
        }

        // The header is transaction id (2 bytes), protocol id 0 (2 bytes), then a length whose
        // high byte is always 0, so frames must stay under 256 bytes.
        requestHeader[0] = (byte)((frame.transactionId >> 8) & 0xff);
        requestHeader[1] = (byte)((frame.transactionId >> 0) & 0xff);
        requestHeader[2] = 0;
        requestHeader[3] = 0;
        requestHeader[4] = 0;
        // The length counts frame.data, which begins with the unit id.
        requestHeader[5] = (byte)(frame.length & 0xff);

        try {
            socket.setSoTimeout(writeTimeout);

            output.write(requestHeader, 0, 6);
            output.write(frame.data, 0, frame.length);
            output.flush();
        } catch (IOException e) {
            close();
            return -1;
        }

        return 0;
    }

    /**
     * Method receives a Modbus TCP frame on the network. It performs necessary parsing of
     * the required Modbus TCP header.
     * @param frame a reference to the frame buffer that will receive the data.
     * @return <code>0</code> for success, otherwise a negative error code.
     */
    public int receive(Frame frame) {
        if (!readFully(6, responseHeader)) {
            return -1;
        }

        boolean valid = true;

        frame.transactionId = ((responseHeader[0] & 0xff) << 8) + (responseHeader[1] & 0xff);

        if (((responseHeader[2] << 8) + responseHeader[3]) != 0) {
            valid = false;
        }

        if ((responseHeader[4]) != 0) {
            valid = false;
        }

        // A length of 0 or 1 cannot hold a unit id plus function code, so it is rejected.
        if ((responseHeader[5] == 0) || (responseHeader[5] == 1)) {
            valid = false;
        }

        // Any bad header closes the connection, because the stream can no longer be
        // resynchronised.
        if (!valid) {
            close();
            return -1;
        }

        int len = responseHeader[5] & 0xff;

        if (!readFully(len, frame.data)) {
            return -1;
        }

        frame.length = len;

        return 0;
    }

    /**
     * Method reads exactly the given number of bytes from the input stream.
     * @param datalen the size of the block to be read.
     * @param data a byte array where to install the data.
     * @return <code>true</code> if all bytes were read, otherwise <code>false</code>.
     */
    private boolean readFully(int datalen, byte [] data) {
        int p = 0;

        while (p < datalen) {
            int newBytes;

            try {
                socket.setSoTimeout(readTimeout);

                // Loops because one read may return fewer bytes than asked.
                newBytes = input.read(data, p, datalen - p);
            } catch (IOException e) {
                close();
                return false;
            }

            // End of stream returns false without closing; the caller's error path closes it.
            if (newBytes == -1) {
                return false;
            }

            p += newBytes;
        }

        return true;
    }
}
