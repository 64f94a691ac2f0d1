/*
 * Tests ModbusProtocol over a ScriptedTransport that records the request and returns a fixed
 * reply. It covers request framing, reply validation, decoding of registers, 32-bit pairs and coil
 * bits, and the release of a lost link.
 */
package com.belsaria.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsaria.common.Frame;
import com.belsaria.common.Transport;
import java.util.Arrays;
import org.junit.Test;

public class ModbusProtocolTest {

    /** Keeps the frame sent and answers with a prepared reply; a nonzero error fails the send. */
    public static class ScriptedTransport implements Transport {
        /**
         * Only the first length bytes are copied, so assertions see exactly the unit id and PDU
         * the protocol framed.
         */
        public byte[] sent;
        public byte[] reply;
        public int error;
        public boolean closed;

        public int send(Frame frame) {
            sent = Arrays.copyOf(frame.data, frame.length);
            return error;
        }

        public int receive(Frame frame) {
            // The reply does not depend on the request; each test sets it before the call.
            System.arraycopy(reply, 0, frame.data, 0, reply.length);
            frame.length = reply.length;
            return 0;
        }

        public int close() {
            closed = true;
            return 0;
        }
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * JUnit makes a new instance per test, so each test gets a fresh transport and protocol.
     */
    private final ScriptedTransport transport = new ScriptedTransport();
    private final ModbusProtocol protocol = new ModbusProtocol(transport);

    @Test
    public void readHoldingRegistersFramesTheRequestAndDecodesTheReply() {
        transport.reply = bytes(1, 3, 4, 0x12, 0x34, 0xAB, 0xCD);
        long[] values = new long[2];

        assertEquals(2, protocol.readHoldingRegisters(1, 0x0102, 2, values));
        // Unit 1, function 3, address 0x0102 as bytes 1 and 2, then count 2; the reply's byte
        // count 4 covers both registers.
        assertArrayEquals(bytes(1, 3, 1, 2, 0, 2), transport.sent);
        assertArrayEquals(new long[] {0x1234, 0xABCD}, values);
    }

    @Test
    public void readRepliesThatDoNotAnswerTheRequestGiveMinusOne() {
        long[] values = new long[1];
        // exception reply, another unit, a byte count that does not fit the register count
        int[][] replies = {{1, 0x83, 2}, {2, 3, 2, 0, 5}, {1, 3, 4, 0, 5, 0, 6}};

        for (int[] reply : replies) {
            transport.reply = bytes(reply);
            // A one-register read expects byte count 2, so the third reply's 4 fails even though
            // its data bytes are complete.
            assertEquals(Arrays.toString(reply), -1, protocol.readHoldingRegisters(1, 0, 1, values));
        }
    }

    @Test
    public void writeRegistersFramesTheRequestAndChecksTheEchoedCount() {
        transport.reply = bytes(1, 16, 0, 10, 0, 2);
        assertEquals(0, protocol.writeRegisters(1, 10, 2, new long[] {7, 0x0108}));
        // The request carries address 10, count 2, byte count 4, then 7 as 0 7 and 0x0108 as 1 8;
        // success returns 0, not the count.
        assertArrayEquals(bytes(1, 16, 0, 10, 0, 2, 4, 0, 7, 1, 8), transport.sent);

        transport.reply = bytes(1, 16, 0, 10, 0, 1);
        // The echo gives count 1 for a two-register write, so the write fails with -1.
        assertEquals(-1, protocol.writeRegisters(1, 10, 2, new long[] {7, 8}));
    }

    @Test
    public void int32ReadsJoinRegisterPairsInTheAskedWordOrder() {
        transport.reply = bytes(1, 3, 4, 0x12, 0x34, 0x56, 0x78);
        long[] values = new long[2];

        // One 32-bit value reads two registers (count 2 on the wire). With false the first
        // register is the high word; true swaps the words.
        assertEquals(1, protocol.readHoldingRegistersInt(1, 0, 1, values, false));
        assertArrayEquals(bytes(1, 3, 0, 0, 0, 2), transport.sent);
        assertEquals(0x12345678L, values[0]);

        assertEquals(1, protocol.readHoldingRegistersInt(1, 0, 1, values, true));
        assertEquals(0x56781234L, values[0]);
    }

    @Test
    public void coilBitsUnpackLeastSignificantFirst() {
        transport.reply = bytes(1, 1, 2, 0x05, 0x01);
        long[] coils = new long[10];

        assertEquals(10, protocol.readCoils(1, 0, 10, coils));
        // 0x05 sets bits 0 and 2 of the first byte, coils 0 and 2; 0x01 sets bit 0 of the second
        // byte, coil 8.
        assertArrayEquals(new long[] {1, 0, 1, 0, 0, 0, 0, 0, 1, 0}, coils);
    }

    @Test
    public void aLostLinkClosesAndDropsTheTransport() {
        transport.error = -1;

        // A send error of -1 is the lost-link code, so the protocol closes the transport and then
        // holds none.
        assertEquals(-1, protocol.readHoldingRegisters(1, 0, 1, new long[1]));
        assertTrue(transport.closed);
        assertNull(protocol.getTransport());
    }
}
