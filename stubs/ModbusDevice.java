// Stand-in for the gateway device: a small Modbus TCP server that holds 65536 holding registers
// and answers the requests the pages send (function 3, read holding registers, and function 16,
// write multiple registers). It is not the gateway's firmware; it lets the pages run here.
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModbusDevice implements Runnable {
    public final int[] registers = new int[65536];
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    private final Thread acceptor = new Thread(this, "ModbusDevice");

    public ModbusDevice(int port) throws IOException {
        server = new ServerSocket(port);
        acceptor.start();
    }

    /** Usage: ModbusDevice REGISTER-FILE; serves port 502. */
    public static void main(String[] args) throws IOException {
        ModbusDevice device = new ModbusDevice(502);
        device.load(new String(Files.readAllBytes(Paths.get(args[0])), "ISO-8859-1"));
        System.out.println("Modbus device on port 502, registers from " + args[0]);
    }

    /**
     * Fills registers from lines of the form: address, then values for it and the next
     * registers. A value is a number (decimal or 0x hex) or a quoted text that fills two
     * characters per register, high byte first. # starts a comment.
     */
    public synchronized void load(String text) {
        for (String line : text.split("\n")) {
            int address = -1;
            int i = 0;
            while (i < line.length() && line.charAt(i) != '#') {
                char c = line.charAt(i);
                int end;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                } else if (c == '"') {
                    end = line.indexOf('"', i + 1);
                    String s = line.substring(i + 1, end);
                    for (int k = 0; k < s.length(); k += 2) {
                        int low = k + 1 < s.length() ? s.charAt(k + 1) & 0xff : 0;
                        registers[address++] = (s.charAt(k) & 0xff) << 8 | low;
                    }
                    end++;
                } else {
                    end = i;
                    while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
                        end++;
                    }
                    String s = line.substring(i, end);
                    int n = s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
                    if (address < 0) {
                        address = n;
                    } else {
                        registers[address++] = n & 0xffff;
                    }
                }
                i = end;
            }
        }
    }

    /** Stops serving and drops every connection; the port is free again when it returns. */
    public void close() throws IOException, InterruptedException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
        // The listening socket is only released once the thread blocked in accept() has left it.
        acceptor.join();
    }

    public void run() {
        try {
            while (true) {
                final Socket client = server.accept();
                clients.add(client);
                Thread connection = new Thread("ModbusDevice connection") {
                    public void run() {
                        serve(client);
                    }
                };
                connection.setDaemon(true);
                connection.start();
            }
        } catch (IOException closed) {
            // close() ends the accept loop
        }
    }

    /** Answers one connection's requests until the client or close() ends it. */
    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                int transactionId = in.readUnsignedShort();
                in.readUnsignedShort();
                byte[] pdu = new byte[in.readUnsignedShort() - 1];
                int unit = in.readUnsignedByte();
                in.readFully(pdu);
                byte[] reply = answer(unit, pdu);
                byte[] frame = new byte[7 + reply.length];
                frame[0] = (byte) (transactionId >> 8);
                frame[1] = (byte) transactionId;
                frame[4] = (byte) ((reply.length + 1) >> 8);
                frame[5] = (byte) (reply.length + 1);
                frame[6] = (byte) unit;
                System.arraycopy(reply, 0, frame, 7, reply.length);
                out.write(frame);
                out.flush();
            }
        } catch (IOException gone) {
            // the client closed the connection
        } finally {
            clients.remove(client);
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized byte[] answer(int unit, byte[] pdu) {
        int function = pdu[0] & 0xff;
        int address = pdu.length >= 5 ? word(pdu, 1) : 0;
        int count = pdu.length >= 5 ? word(pdu, 3) : 0;
        System.out.println("unit " + unit + " function " + function + " address " + address + " count " + count);

        if (function != 3 && function != 16) {
            return new byte[] {(byte) (function | 0x80), 1};
        }
        int max = function == 3 ? 125 : 123;
        if (pdu.length < 5 || count < 1 || count > max
                || function == 16 && (pdu.length != 6 + 2 * count || (pdu[5] & 0xff) != 2 * count)) {
            return new byte[] {(byte) (function | 0x80), 3};
        }
        if (address + count > registers.length) {
            return new byte[] {(byte) (function | 0x80), 2};
        }
        if (function == 16) {
            for (int i = 0; i < count; i++) {
                registers[address + i] = word(pdu, 6 + 2 * i);
            }
            return java.util.Arrays.copyOf(pdu, 5);
        }
        byte[] reply = new byte[2 + 2 * count];
        reply[0] = 3;
        reply[1] = (byte) (2 * count);
        for (int i = 0; i < count; i++) {
            reply[2 + 2 * i] = (byte) (registers[address + i] >> 8);
            reply[3 + 2 * i] = (byte) registers[address + i];
        }
        return reply;
    }

    private static int word(byte[] b, int i) {
        return (b[i] & 0xff) << 8 | b[i + 1] & 0xff;
    }
}
