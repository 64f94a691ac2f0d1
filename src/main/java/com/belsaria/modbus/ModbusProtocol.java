package com.belsaria.modbus;

import com.belsaria.common.Frame;
import com.belsaria.common.Transport;

/**
 * Class used to implement a modbus client that is able to send modbus requests
 * and receive modbus responses over any type of data stream. This function works
 * at a different level than the the Transport interface. It generates any
 * Modbus Frame that is required by the current interface.
 */
public class ModbusProtocol {
    private Transport transport;

    /**
     * Method constructs a simple ModbusProtocol object without a transport.
     */
    public ModbusProtocol() {
        this(null);
    }

    /**
     * Method constructs a ModbusProtocol object and installs a transport for
     * the object to use.
     * @param transport an instantiated Transport interface object to use to
     * send and receive requests from.
     */
    public ModbusProtocol(Transport transport) {
        this.transport = transport;

        // 256 bytes holds the largest frame the one-byte Modbus TCP length field allows.
        this.request = new Frame(256);
        this.response = new Frame(256);
    }

    /**
     * Method returns the current transport used by the protocol.
     * @return The Transport object that this class is currently communicating over.
     */
    public synchronized Transport getTransport() {
        return transport;
    }

    /**
     * Method allows changing the transport layer that is being used by the protocol
     * layer to generate the modbus protocol frames. Transport mechanism is used to
     * send frames from the upper layers to the remote entity.
     * @param transport a Transport subclass, currently only Modbus TCP is implemented.
     */
    public synchronized void setTransport(Transport transport) {
        this.transport = transport;
    }

    public synchronized int readHoldingRegisters(int unit, int ref, int len, long [] data) 
        throws IllegalArgumentException {
        return executeRegisterRead(READ_HOLDING_REGISTERS, unit, ref, len, data);
    }

    public synchronized int readHoldingRegistersInt(int unit, int ref, int len, 
                                                    long [] data, boolean lsWordFirst) 
        throws IllegalArgumentException {
        // Each 32-bit value uses two registers, so len values need len*2 registers, and len must
        // be 62 or fewer to pass the 125-register limit.
        int    newLen = len * 2;
        int    err = executeRegisterRead(READ_HOLDING_REGISTERS, unit, ref, newLen, data);

        if (err >= 0) {
            for (int i = 0, j = 0; j < len; j += 1, i += 2) {
                int MSW;
                int LSW;

                if (lsWordFirst) {
                    MSW = i;
                    LSW = i + 1;
                } else {
                    MSW = i + 1;
                    LSW = i;
                }

                // Writes back into the same array; index j never passes i, so unread pairs are not
                // overwritten. With lsWordFirst false, registers 0x1234,0x5678 give 0x12345678.
                data[j] = ((data[LSW] & 0xffff) << 16) | (data[MSW] & 0xffff);
            }

            err = len;
        }

        return err;
    }

    /**
     * This method obviously reads input registers from the remote server.
     */
    public synchronized int readInputRegisters(int unit, int ref, int len, long [] data) 
        throws IllegalArgumentException {
        return executeRegisterRead(READ_INPUT_REGISTERS, unit, ref, len, data);
    }

    /**
     * This method is used to write a raw frame to any modbus register. It is used to
     * perform raw requests the stack does not have built-in support for.
     * @param unitid the destination of the request
     * @param len length of the data to send.
     * @param requestData the PDU areay to be sent. Length should not exceed 255 bytes.
     * @param reponseData a byte array where the modbus response PDU data will be returned.
     * @return <code>-1</code> for error, otherwise length of the returned data.
     * @exception IllegalArgumentException if the parameters do not fit the current modbus
     * protocol context.
     */
    public synchronized int writeRawFrame(int unitid, int len, byte [] requestData, 
                                          byte [] reponseData) 
        throws IllegalArgumentException {
        int err;

        if (unitid > 0xff) {
            throw new IllegalArgumentException("Unit ID is out of range of 8 bit UINT");
        } else if (unitid < 0) {
            throw new IllegalArgumentException("Unit ID is out of range of 8 bit UINT");
        } else if (len > request.data.length - 1) {
            throw new IllegalArgumentException("Length is out of range of the frame");
        } else if (len < 1) {
            throw new IllegalArgumentException("Length is out of range of 16 bit UINT or is zero");
        }

        // One extra byte for the leading unit id.
        request.length = len + 1;
        request.data[0] = (byte)unitid;

        for (int i = 0; i < len; i++) {
            request.data[i + 1] = requestData[i];
        }

        err = transport.send(request);

        if (err != 0) {
            return handleIoError(err);
        }

        err = transport.receive(response);

        if (err != 0) {
            return handleIoError(err);
        }

        // Should add handling of correct length tbd.

        // Check that the Server ID is equal to the destination that was sent to.
        if (response.data[0] != (byte)((unitid >> 0) & 0xff)) {
            return -1;
        }

        // Drops the unit id byte from the count returned to the caller.
        response.length = response.length - 1;

        if (reponseData == null || response.length > reponseData.length) {
            return -1;
        }

        for (int i = 0; i < response.length; i++) {
            reponseData[i] = response.data[i + 1];
        }

        return response.length;
    }

    private int executeRegisterRead(byte code, int unitid, int ref, int len, long [] data) 
        throws IllegalArgumentException {
        int err;

        checkUnitId(unitid);
        checkRefAndLength(ref, len);

        request.data[0] = (byte)((unitid >> 0) & 0xff);
        request.data[1] = code;
        request.data[2] = (byte)((ref >> 8) & 0xff);
        request.data[3] = (byte)((ref >> 0) & 0xff);
        request.data[4] = (byte)((len >> 8) & 0xff);
        request.data[5] = (byte)((len >> 0) & 0xff);

        request.length = 6;

        err = transport.send(request);

        if (err != 0) {
            return handleIoError(err);
        }

        err = transport.receive(response);

        if (err != 0) {
            return handleIoError(err);
        }

        if (response.length < 3) {
            return -1;
        }

        if (response.data[0] != (byte)((unitid >> 0) & 0xff)) {
            return -1;
        }

        // A Modbus exception reply carries the function code with bit 0x80 set; since data[1] is a
        // signed byte, OR-ing 0xffffff80 gives the matching negative value.
        if (response.data[1] == (0xffffff80 | code)) { // Modefied function code...
            return -1;
        }

        if (response.data[1] != code) {
            return -1;
        }

        // Byte 2 holds the count of data bytes, so the total is 3 header bytes plus that count.
        if (response.length != ((3 + response.data[2]) & 0xff)) {
            return -1;
        }

        if (response.length != (3 + (len * 2))) {
            return -1;
        }

        for (int i = 0, j = 3; i < len; i += 1, j += 2) {
            data[i] = ((response.data[j] & 0xff) << 8) | (response.data[j + 1] & 0xff);
        }

        return len;
    }

    private int executeBitRead(int code, int unitid, int ref, int len, long [] data) 
        throws IllegalArgumentException {
        int err;

        checkUnitId(unitid);

        // 1968 bits need 246 data bytes, which still fits in one frame.
        if (len > 1968) {
            throw new IllegalArgumentException("Invalid length: > max coils");
        } else if (len < 1) {
            throw new IllegalArgumentException("Invalid length: <= 0");
        }

        request.data[0] = (byte)((unitid >> 0) & 0xff);
        request.data[1] = (byte)code;
        request.data[2] = (byte)((ref >> 8) & 0xff);
        request.data[3] = (byte)((ref >> 0) & 0xff);
        request.data[4] = (byte)((len >> 8) & 0xff);
        request.data[5] = (byte)((len >> 0) & 0xff);

        request.length = 6;

        err = transport.send(request);

        if (err != 0) {
            return handleIoError(err);
        }

        err = transport.receive(response);

        if (err != 0) {
            return handleIoError(err);
        }

        if (response.length < 3) {
            return -1;
        }

        if (response.data[0] != (byte)((unitid >> 0) & 0xff)) {
            return -1;
        }

        if (response.data[1] == (code & ~0x7f)) {
            return -1;
        }

        if (response.data[1] != code) {
            return -1;
        }

        if (response.length != (3 + (response.data[2] & 0xff))) {
            return -1;
        }

        int n = response.length - 3;

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 8; j++) {
                int k = i * 8 + j;

                if (k >= len) {
                    break;
                }

                // Bits are packed least significant bit first, so bit j of byte i is coil i*8+j.
                data[k] = (((response.data[i + 3] & (1 << j)) == 0) ? 0 : 1);
            }
        }

        return len;
    }

    public synchronized int readCoils(int unitid, int ref, int len, long [] data) 
        throws IllegalArgumentException {
        return executeBitRead(READ_COILS, unitid, ref, len, data);
    }

    public synchronized int readDiscreteInputs(int unitid, int ref, int len, long [] data) 
        throws IllegalArgumentException {
        return executeBitRead(READ_DISCRETE_INPUTS, unitid, ref, len, data);
    }

    public synchronized int writeRegisters(int unitid, int ref, int len, long [] data) 
        throws IllegalArgumentException {
        return executeWriteRegisters(unitid, ref, len, data, false, false);
    }

    private int executeWriteRegisters(int unitid, int ref, int len, long [] data, boolean convert, boolean lowWordFirst) 
        throws IllegalArgumentException {
        int outLen;

        // When convert is set, each long takes two registers.
        outLen = convert ? (len * 2) : len;

        checkUnitId(unitid);

        if (ref > 65535) {
            throw new IllegalArgumentException("Reference number is out of range of 16 bit UINT");
        } else if (ref < 0) {
            throw new IllegalArgumentException("Reference number is out of range of 16 bit UINT");
        } else if (outLen > MAX_REGS_NS) {
            throw new IllegalArgumentException("Length is out of range of 16 bit UINT");
        } else if (outLen < 1) {
            throw new IllegalArgumentException("Length is out of range of 16 bit UINT or is zero");
        }

        request.data[0] = (byte)((unitid >> 0) & 0xff);
        request.data[1] = (byte)(WRITE_REGISTERS);
        request.data[2] = (byte)((ref >> 8) & 0xff);
        request.data[3] = (byte)((ref >> 0) & 0xff);
        request.data[4] = (byte)((outLen >> 8) & 0xff);
        request.data[5] = (byte)((outLen >> 0) & 0xff);
        // The byte count is 2*outLen; MAX_REGS_NS of 123 keeps it at 246 and the frame at 253
        // bytes.
        request.data[6] = (byte)(((2 * outLen) >> 0) & 0xff);

        if (convert == true) {
            for (int i = 0, j = 7; i < len; i += 1, j += 4) {
                int p[] = {
                    j, j + 1, j + 2, j + 3
                };

                // Swaps the two register pairs so the low word goes first.
                if (lowWordFirst) {
                    p[0] += 2;
                    p[1] += 2;
                    p[2] -= 2;
                    p[3] -= 2;
                }

                request.data[p[0]] = (byte)((data[i] >> 24) & 0xff);
                request.data[p[1]] = (byte)((data[i] >> 16) & 0xff);
                request.data[p[2]] = (byte)((data[i] >> 8) & 0xff);
                request.data[p[3]] = (byte)((data[i]) & 0xff);
            }
        } else {
            for (int i = 0, j = 7; i < outLen; i++, j += 2) {
                request.data[j] = (byte)((data[i] >> 8) & 0xff);
                request.data[j + 1] = (byte)((data[i]) & 0xff);
            }
        }

        request.length = 7 + (2 * outLen);

        int err = transport.send(request);

        if (err != 0) {
            return handleIoError(err);
        }

        err = transport.receive(response);

        if (err != 0) {
            return handleIoError(err);
        }

        if (response.length < 3) {
            return -1; // error, global error in class should be used
        }

        // Check that the Server ID is equal to the destination that was sent to.
        if (response.data[0] != (byte)((unitid >> 0) & 0xff)) {
            return -1;
        }

        // Check the function code if it is the same as in request
        if (response.data[1] == 0x0) {
            return -1; // response code abnormal fc
        }

        if (response.data[1] != WRITE_REGISTERS) {
            return -1; // Not the correct response code
        }

        // Check len
        if (response.length != 6) {
            return -1;
        }

        // Check the register count
        if (outLen != (((response.data[4] << 8) + (response.data[5] << 0)) & 0xff)) {
            return -1;
        }

        return 0;
    }

    /*
     * Method handles all IO errors in a modbus protocol environment.
     * What it does at current is to close the transport if an IO error has
     * occurred that is uncorrectable. This is usually an IO exception on the
     * lower layer. If the connection was lost or some similar error, the
     * reconnect method of Client can be used to restore an instance.
     * The code just returns -1 (error) and the caller should do with it whatever
     * it needs to.
     * @param err an uncorrectable io error,
     * @return <code>-1</code> all IO Errors are treated as uncorrectable,
     */
    private int handleIoError(int err) {
        // Only -1 closes the transport; after that the protocol needs a new transport, for example
        // from reconnect.
        if (err == -1) {
            this.transport.close();
            this.transport = null; // Must set a transport before reusing code.
        }

        return -1;
    }

    /**
     * Checks that the unit id fits into 8 bits.
     * @param unitid the destination of the request.
     */
    private void checkUnitId(int unitid) throws IllegalArgumentException {
        if (unitid > 0xff || unitid < 0) {
            throw new IllegalArgumentException("Unit ID out of range");
        }
    }

    /**
     * Local method that checks that a parameter pair that contains a 
     * reference and a length fits into the modbus PDU in the right way.
     * @param ref reference number to check the length against
     * @param len the length to check against reference.
     */
    private void checkRefAndLength(int ref, int len) throws IllegalArgumentException {
        if (ref > 65535) {
            throw new IllegalArgumentException("Reference number is out of range of 16 bit UINT");
        } else if (ref < 0) {
            throw new IllegalArgumentException("Reference number is out of range of 16 bit UINT");
        } else if (len > 125) {
            throw new IllegalArgumentException("Length > maximum");
        } else if (len < 1) {
            throw new IllegalArgumentException("Length < 1");
        }
    }

    private final static int READ_COILS = 0x01;
    private final static int READ_DISCRETE_INPUTS = 0x02;
    private final static byte READ_HOLDING_REGISTERS = 0x03;
    private final static byte READ_INPUT_REGISTERS = 0x04;
    private final static int WRITE_REGISTERS = 0x10;
    private final static int MAX_REGS_NS = 123;
    public Frame request;
// Keep frames here
    public Frame response;
// To help the API

}
