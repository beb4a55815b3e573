/*
 * Stand-in for a Modbus remote-I/O device (the device itself is not rebuilt here). A TCP server on one
 * port that keeps coils, discrete inputs, holding registers and input registers in memory and answers
 * functions 01 to 06 from that state (writes change it), in Modbus TCP framing (MBAP header) or in
 * Modbus RTU framing over TCP (address first, CRC last), one framing per instance. In RTU framing
 * each chunk read from a connection is taken as one frame. In Modbus TCP framing a frame ends where
 * its header's length field says, and any bytes after it start the next frame.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class ModbusIoDevice implements Closeable {
    private final ServerSocket server;
    private final boolean rtu;
    private final boolean[] coils = new boolean[0x10000];
    private final boolean[] discreteInputs = new boolean[0x10000];
    private final int[] holdingRegisters = new int[0x10000];
    private final int[] inputRegisters = new int[0x10000];

    /** rtu: Modbus RTU frames with CRC; otherwise Modbus TCP frames. Port 0 takes a free one. */
    public ModbusIoDevice(InetAddress address, int port, boolean rtu) throws IOException {
        this.rtu = rtu;
        server = new ServerSocket(port, 8, address);
        Thread t = new Thread(this::accept, "ModbusIoDevice");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized void setCoil(int address, boolean on) {
        coils[address] = on;
    }

    public synchronized boolean coil(int address) {
        return coils[address];
    }

    public synchronized void setDiscreteInput(int address, boolean on) {
        discreteInputs[address] = on;
    }

    public synchronized void setHoldingRegister(int address, int value) {
        holdingRegisters[address] = value & 0xFFFF;
    }

    public synchronized int holdingRegister(int address) {
        return holdingRegisters[address];
    }

    public synchronized void setInputRegister(int address, int value) {
        inputRegisters[address] = value & 0xFFFF;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "ModbusIoDevice-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket s) {
        try (Socket link = s; InputStream in = link.getInputStream(); OutputStream out = link.getOutputStream()) {
            byte[] buf = new byte[1024];
            byte[] pending = new byte[0];
            int n;
            while ((n = in.read(buf)) > 0) {
                pending = Arrays.copyOf(pending, pending.length + n);
                System.arraycopy(buf, 0, pending, pending.length - n, n);
                int end;
                while (pending.length > 0 && pending.length >= (end = frameEnd(pending))) {
                    byte[] reply = frame(Arrays.copyOf(pending, end));
                    pending = Arrays.copyOfRange(pending, end, pending.length);
                    if (reply != null) {
                        out.write(reply);
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            // the peer went away
        }
    }

    /** Length of the first frame in the bytes received so far; more than there are if it is incomplete. */
    private int frameEnd(byte[] pending) {
        if (rtu) {
            return pending.length;
        }
        return pending.length < 6 ? Integer.MAX_VALUE : 6 + ((pending[4] & 0xFF) << 8 | (pending[5] & 0xFF));
    }

    /** Unwraps one request frame, answers its PDU and wraps the answer the same way. */
    private byte[] frame(byte[] f) {
        if (rtu) {
            // Any slave address is answered here, echoed back. A Modbus serial slave answers only
            // requests to its own address and none sent to broadcast address 0.
            if (f.length < 8 || crc(f, 6) != ((f[6] & 0xFF) | (f[7] & 0xFF) << 8)) {
                return null;
            }
            byte[] pdu = answer(Arrays.copyOfRange(f, 1, 6));
            byte[] r = new byte[pdu.length + 3];
            r[0] = f[0];
            System.arraycopy(pdu, 0, r, 1, pdu.length);
            int c = crc(r, r.length - 2);
            r[r.length - 2] = (byte) c;
            r[r.length - 1] = (byte) (c >> 8);
            return r;
        }
        if (f.length < 12 || f[2] != 0 || f[3] != 0) {
            return null;
        }
        byte[] pdu = answer(Arrays.copyOfRange(f, 7, 12));
        byte[] r = new byte[pdu.length + 7];
        System.arraycopy(f, 0, r, 0, 4);
        r[4] = (byte) ((pdu.length + 1) >> 8);
        r[5] = (byte) (pdu.length + 1);
        r[6] = f[6];
        System.arraycopy(pdu, 0, r, 7, pdu.length);
        return r;
    }

    /** req: function code, two address bytes, two count or value bytes. */
    private synchronized byte[] answer(byte[] req) {
        int fn = req[0] & 0xFF;
        int addr = (req[1] & 0xFF) << 8 | (req[2] & 0xFF);
        int arg = (req[3] & 0xFF) << 8 | (req[4] & 0xFF);
        switch (fn) {
            case 1:
            case 2: {
                if (arg < 1 || arg > 2000 || addr + arg > 0x10000) {
                    return error(fn, 3);
                }
                boolean[] table = fn == 1 ? coils : discreteInputs;
                byte[] r = new byte[2 + (arg + 7) / 8];
                r[0] = (byte) fn;
                r[1] = (byte) (r.length - 2);
                for (int i = 0; i < arg; i++) {
                    if (table[addr + i]) {
                        r[2 + i / 8] |= 1 << (i % 8);
                    }
                }
                return r;
            }
            case 3:
            case 4: {
                if (arg < 1 || arg > 125 || addr + arg > 0x10000) {
                    return error(fn, 3);
                }
                int[] table = fn == 3 ? holdingRegisters : inputRegisters;
                byte[] r = new byte[2 + 2 * arg];
                r[0] = (byte) fn;
                r[1] = (byte) (2 * arg);
                for (int i = 0; i < arg; i++) {
                    r[2 + 2 * i] = (byte) (table[addr + i] >> 8);
                    r[3 + 2 * i] = (byte) table[addr + i];
                }
                return r;
            }
            case 5:
                if (arg != 0xFF00 && arg != 0) {
                    return error(fn, 3);
                }
                coils[addr] = arg == 0xFF00;
                return req;
            case 6:
                holdingRegisters[addr] = arg;
                return req;
            default:
                return error(fn, 1);
        }
    }

    private static byte[] error(int fn, int code) {
        return new byte[]{(byte) (fn | 0x80), (byte) code};
    }

    /** Modbus CRC-16 of the first len bytes, low byte first on the wire. */
    private static int crc(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
