package com.belsaria.common;

/**
 * The link a ModbusProtocol sends its frames over. Each method returns 0 for success and a
 * negative error code otherwise; -1 means the link is lost.
 */
public interface Transport {
    int send(Frame frame);

    /**
     * Fills the frame's data and length and, over TCP, its transactionId.
     */
    int receive(Frame frame);

    int close();
}
