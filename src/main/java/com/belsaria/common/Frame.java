package com.belsaria.common;

/**
 * A buffer for one Modbus frame: the unit id and PDU bytes in data, the count of bytes used in
 * length, and the transaction id that the transport sends in, or reads from, the frame header.
 */
public class Frame {
    public byte[] data;
    public int length;
    public int transactionId;

    /**
     * data holds size bytes; length and transactionId start at 0.
     */
    public Frame(int size) {
        data = new byte[size];
    }
}
