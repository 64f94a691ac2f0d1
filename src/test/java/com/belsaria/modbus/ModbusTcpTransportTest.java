/*
 * Tests ModbusTcpTransport against a plain ServerSocket peer on a free port. It checks the header
 * written before each frame, and how reply headers are parsed or rejected.
 */
package com.belsaria.modbus;

import static com.belsaria.modbus.ModbusProtocolTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belsaria.common.Frame;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class ModbusTcpTransportTest {

    @Test
    public void sendsTheHeaderAndReceivesAValidReply() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            ModbusTcpTransport transport = new ModbusTcpTransport("localhost", server.getLocalPort());
            Socket peer = server.accept();
            Frame request = new Frame(256);
            request.transactionId = 0x0102;
            request.data[0] = 1;
            request.data[1] = 3;
            request.length = 2;

            assertEquals(0, transport.send(request));
            byte[] sent = new byte[8];
            new DataInputStream(peer.getInputStream()).readFully(sent);
            // Transaction id 0x0102, protocol id 0, length 2 for the unit id plus function code,
            // then those two bytes.
            assertArrayEquals(bytes(1, 2, 0, 0, 0, 2, 1, 3), sent);

            peer.getOutputStream().write(bytes(0, 5, 0, 0, 0, 3, 1, 0x83, 2));
            Frame reply = new Frame(256);
            assertEquals(0, transport.receive(reply));
            assertEquals(5, reply.transactionId);
            // The header length counts the unit id, so length 3 gives a three-byte frame: unit 1,
            // 0x83, 2.
            assertEquals(3, reply.length);
            assertArrayEquals(bytes(1, 0x83, 2), java.util.Arrays.copyOf(reply.data, 3));

            peer.getOutputStream().write(bytes(0x80, 0x85, 0, 0, 0, 2, 1, 3));
            assertEquals(0, transport.receive(reply));
            // 0x80 0x85 gives 0x8085, so the id is read as an unsigned 16-bit value, not
            // sign-extended.
            assertEquals(0x8085, reply.transactionId);
        }
    }

    @Test
    public void aBadHeaderFailsTheReceiveAndClosesTheLink() throws Exception {
        // protocol id 1, a length over 255, a length too short for unit id and function code
        int[][] headers = {{0, 1, 0, 1, 0, 2}, {0, 1, 0, 0, 1, 2}, {0, 1, 0, 0, 0, 1}};

        try (ServerSocket server = new ServerSocket(0)) {
            for (int[] header : headers) {
                ModbusTcpTransport transport = new ModbusTcpTransport("localhost", server.getLocalPort());
                Socket peer = server.accept();
                peer.getOutputStream().write(bytes(header));

                // Each bad header gives -1, and the send after it also gives -1, so the link was
                // closed by the failed receive.
                assertEquals(-1, transport.receive(new Frame(256)));
                assertEquals(-1, transport.send(new Frame(256)));
                peer.close();
            }
        }
    }
}
