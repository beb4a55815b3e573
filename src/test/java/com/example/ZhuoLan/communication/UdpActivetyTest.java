/*
 * Tests UdpActivety with DatagramSockets as its peers, setting the local port, group address and
 * mode through the screen's fields and spinners. Datagrams sent before the screen has bound its
 * socket are simply lost, so sendUntilShown resends every 100 ms for up to 5 s. receive copies out
 * only the bytes of one datagram, up to 512.
 */
package com.example.ZhuoLan.communication;

import static com.example.ZhuoLan.Screens.anyRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.example.ZhuoLan.R;
import com.example.ZhuoLan.Screens;
import com.example.ZhuoLan.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * UdpActivety in unicast (127.0.0.1) and multicast mode; multicast stays inside the test JVM's
 * own network namespace.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpActivetyTest {
    private UdpActivety screen;
    private ListView list;

    private void open() {
        screen = Screens.open(UdpActivety.class, R.id.button_udp);
        list = screen.findViewById(R.id.udp_content_receive);
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void click(int id) {
        ((Button) screen.findViewById(id)).performClick();
    }

    /** Sends until the screen shows the datagram: the screen binds its socket on a thread of its own. */
    private void sendUntilShown(DatagramSocket from, String text, InetAddress to, int port) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        from.send(new DatagramPacket(b, b.length, to, port));
        long end = System.currentTimeMillis() + 5000;
        while (!anyRow(list, 0, "|" + text)) {
            // The failure message lists both the received and the notice rows to show what did
            // arrive.
            assertTrue("not shown: " + text + " in " + Screens.rows(list, 0) + Screens.rows(list, 2), System.currentTimeMillis() < end);
            Wait.idleFor(100);
            from.send(new DatagramPacket(b, b.length, to, port));
        }
    }

    private static byte[] receive(DatagramSocket s) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        s.receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    @Test
    public void unicastShowsWhatArrivesAndSendsTextAndHex() throws Exception {
        open();
        // freePort hands back a port that is closed again, so the screen can bind it. Sending
        // starts at once because sendUntilShown covers the bind delay.
        int port = Screens.freePort();
        type(R.id.udp_local_ports, String.valueOf(port));
        click(R.id.udp_send_on);
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(5000);
            InetAddress loopback = InetAddress.getLoopbackAddress();
            sendUntilShown(peer, "first", loopback, port);
            sendUntilShown(peer, "second", loopback, port);
            // A received row reads 接收|sender's address:port|text, so the row carries the peer's
            // own local port.
            String sender = "127.0.0.1:" + peer.getLocalPort();
            assertTrue(Screens.rows(list, 0).contains("接收|" + sender + "|second"));

            type(R.id.udp_send_ip, "127.0.0.1");
            type(R.id.udp_send_ports, String.valueOf(peer.getLocalPort()));
            type(R.id.udp_send_content, "reply");
            click(R.id.udp_send_submit);
            assertEquals("reply", new String(receive(peer), StandardCharsets.UTF_8));
            // In hex mode, the text "01 ab" is sent as the two bytes 0x01 and 0xAB, without the
            // space.
            Wait.select(screen.findViewById(R.id.work_hex_spinner), 1);
            type(R.id.udp_send_content, "01 ab");
            click(R.id.udp_send_submit);
            assertArrayEquals(new byte[]{0x01, (byte) 0xAB}, receive(peer));
        }
        // Pressing the button again closes the service and restores the 打开 label.
        click(R.id.udp_send_on);
        assertEquals("打开", ((Button) screen.findViewById(R.id.udp_send_on)).getText().toString());
    }

    @Test
    public void multicastShowsWhatTheGroupReceives() throws Exception {
        open();
        // Mode 1 is multicast: the screen joins the group on its local port, and a datagram sent
        // to the group from an unbound socket must reach it.
        Wait.select(screen.findViewById(R.id.udp_mode_spinner), 1);
        int port = Screens.freePort();
        type(R.id.udp_local_ports, String.valueOf(port));
        type(R.id.udp_send_zu, "239.5.6.7");
        click(R.id.udp_send_on);
        try (DatagramSocket peer = new DatagramSocket()) {
            sendUntilShown(peer, "to-the-group", InetAddress.getByName("239.5.6.7"), port);
        }
        // Switching back to unicast mode closes the group and adds a notice row naming it.
        Wait.select(screen.findViewById(R.id.udp_mode_spinner), 0);
        assertEquals("打开", ((Button) screen.findViewById(R.id.udp_send_on)).getText().toString());
        assertTrue(anyRow(list, 2, "239.5.6.7组播已关闭"));
    }

    @Test
    public void sendingBeforeOpeningGivesTheNotice() {
        open();
        type(R.id.udp_send_content, "too early");
        click(R.id.udp_send_submit);
        assertTrue(anyRow(list, 2, "|请先打开本机UDP服务"));
        // The refused send adds no sent row.
        assertEquals(Arrays.asList(), Screens.rows(list, 1));
    }

    @Test
    public void aServiceThatCannotOpenIsShownClosed() throws Exception {
        open();
        Button on = screen.findViewById(R.id.udp_send_on);
        // An empty local port, a port held by another socket, and a non-multicast group address
        // each fail to open. Each leaves the label at 打开 and adds a notice naming the port or
        // address.
        type(R.id.udp_local_ports, "");
        click(R.id.udp_send_on);
        Wait.until("the empty port's failure", () -> anyRow(list, 2, ":开启失败"));
        assertEquals("打开", on.getText().toString());
        try (DatagramSocket busy = new DatagramSocket(0)) {
            type(R.id.udp_local_ports, String.valueOf(busy.getLocalPort()));
            click(R.id.udp_send_on);
            Wait.until("the busy port's failure", () -> anyRow(list, 2, ":" + busy.getLocalPort() + "开启失败"));
            assertEquals("打开", on.getText().toString());
        }
        Wait.select(screen.findViewById(R.id.udp_mode_spinner), 1);
        type(R.id.udp_local_ports, String.valueOf(Screens.freePort()));
        type(R.id.udp_send_zu, "127.0.0.1");
        click(R.id.udp_send_on);
        Wait.until("the group's failure", () -> anyRow(list, 2, "127.0.0.1组播开启失败"));
        assertEquals("打开", on.getText().toString());
    }
}
