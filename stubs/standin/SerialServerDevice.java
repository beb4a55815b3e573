/*
 * Stand-in for networked serial-server devices (the device itself is not rebuilt here). One UDP
 * socket plays one or more devices, each holding its own 170-byte parameter packet in the layout
 * CDev reads: 0x5A 0x4C, command byte, IP at 3, mask at 7, gateway at 11, local port at 19, destination
 * port at 21, work mode at 23, MAC at 34, 10-byte name at 41, baud index at 40, version at 106, and the
 * tag area from 118.
 * A search (byte 2 = 0) is answered with every device's packet, byte 2 = 0x01, to the sender; a
 * settings packet (byte 2 = 0x02) whose MAC matches a device replaces that device's packet.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialServerDevice implements Closeable {
    public static final int PORT = 1092;
    private static final int LEN = 170, MAC = 34, NAME = 41;

    private final DatagramSocket socket;
    private final List<byte[]> devices = new ArrayList<>();

    public SerialServerDevice(InetAddress address, int port) throws IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port));
        Thread t = new Thread(this::serve, "SerialServerDevice");
        t.setDaemon(true);
        t.start();
    }

    /** Adds a device with the given identity and valid defaults for every other setting. */
    public synchronized void addDevice(String ip, byte[] mac, String name) {
        byte[] p = new byte[LEN];
        p[0] = 0x5A;
        p[1] = 0x4C;
        put(p, 3, ip);
        put(p, 7, "255.255.255.0");
        put(p, 11, ip.substring(0, ip.lastIndexOf('.')) + ".1");
        putPort(p, 19, 4196);
        putPort(p, 21, 4196);
        p[23] = 0;    // work mode: TCP server
        System.arraycopy(mac, 0, p, MAC, 6);
        p[40] = 4;    // baud: 9600
        setName(p, name);
        p[51] = 0;    // parity: none
        p[52] = 3;    // gap time
        p[59] = 0;    // IP mode: static
        p[62] = 3;    // data bits: 8
        p[63] = 0;    // protocol: none
        p[106] = 0x0A; // version
        devices.add(p);
    }

    /** The parameter packet the device now holds. */
    public synchronized byte[] packet(int index) {
        return devices.get(index).clone();
    }

    public String ip(int index) {
        byte[] p = packet(index);
        return (p[3] & 0xFF) + "." + (p[4] & 0xFF) + "." + (p[5] & 0xFF) + "." + (p[6] & 0xFF);
    }

    public String name(int index) {
        return new String(packet(index), NAME, 10, Charset.forName("GBK")).trim();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(in);
                for (byte[] reply : handle(Arrays.copyOf(buf, in.getLength()))) {
                    socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed, or a send that failed: the next receive decides
            }
        }
    }

    private synchronized List<byte[]> handle(byte[] req) {
        List<byte[]> replies = new ArrayList<>();
        if (req.length < 3 || req[0] != 0x5A || req[1] != 0x4C) {
            return replies;
        }
        if (req[2] == 0x00) {
            for (byte[] p : devices) {
                byte[] r = p.clone();
                r[2] = 0x01;
                replies.add(r);
            }
        } else if (req[2] == 0x02 && req.length >= LEN) {
            for (int i = 0; i < devices.size(); i++) {
                if (Arrays.equals(devices.get(i), MAC, MAC + 6, req, MAC, MAC + 6)) {
                    devices.set(i, Arrays.copyOf(req, LEN));
                }
            }
        }
        return replies;
    }

    private static void put(byte[] p, int at, String ip) {
        String[] parts = ip.split("\\.");
        for (int i = 0; i < 4; i++) {
            p[at + i] = (byte) Integer.parseInt(parts[i]);
        }
    }

    private static void putPort(byte[] p, int at, int port) {
        p[at] = (byte) (port >> 8);
        p[at + 1] = (byte) port;
    }

    private static void setName(byte[] p, String name) {
        byte[] b = name.getBytes(Charset.forName("GBK"));
        Arrays.fill(p, NAME, NAME + 10, (byte) ' ');
        System.arraycopy(b, 0, p, NAME, Math.min(b.length, 10));
    }
}
