/*
 * Drives TcpActivety against java.net sockets and reads its message list through Screens.rows,
 * where type 0 is received, 1 is sent and 2 is a notice. Helpers retry a connect until the
 * screen's server listens, read an exact byte count, and count live Receive_Thread instances so
 * per-client readers can be seen starting and ending.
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

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** TcpActivety in server and client mode, with plain sockets as its peers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TcpActivetyTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private TcpActivety screen;
    private ListView list;

    private void open() {
        screen = Screens.open(TcpActivety.class, R.id.button_tcp);
        list = screen.findViewById(R.id.tcp_content_receive);
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void click(int id) {
        ((Button) screen.findViewById(id)).performClick();
    }

    private String onButton() {
        return ((Button) screen.findViewById(R.id.btn_tcp_on)).getText().toString();
    }

    /**
     * The screen opens its server off the main thread, so refused connects are retried every 20 ms
     * for up to 5 s. The 5 s read timeout keeps a missing reply from hanging the test.
     */
    private static Socket connect(int port) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                Socket s = new Socket(LOOPBACK, port);
                s.setSoTimeout(5000);
                return s;
            } catch (ConnectException e) {
                assertTrue("server did not listen", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
    }

    private static byte[] read(Socket s, int n) throws IOException {
        byte[] b = new byte[n];
        InputStream in = s.getInputStream();
        // A single read may return fewer bytes than asked for, so this loops until n bytes have
        // arrived. A result of -1 means the peer closed early.
        for (int got = 0; got < n; ) {
            int r = in.read(b, got, n - got);
            if (r < 0) {
                throw new IOException("closed after " + got + " bytes");
            }
            got += r;
        }
        return b;
    }

    private static void send(Socket s, byte[] data) throws IOException {
        s.getOutputStream().write(data);
        s.getOutputStream().flush();
    }

    /**
     * Counts threads across the whole JVM, so tests compare against a count taken before opening
     * the screen rather than against zero.
     */
    private static long receivers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof TcpActivety.Receive_Thread).count();
    }

    @Test
    public void serverShowsEachClientAndSendsToAll() throws Exception {
        long before = receivers();
        open();
        int port = Screens.freePort();
        type(R.id.tcp_ports, String.valueOf(port));
        assertEquals("打开", onButton());
        click(R.id.btn_tcp_on);
        assertEquals("关闭", onButton());
        // Two clients at once check that the server keeps one reader for each client and that one
        // send reaches every connected client.
        try (Socket a = connect(port); Socket b = connect(port)) {
            Wait.idleFor(200);
            send(a, "from A".getBytes(StandardCharsets.UTF_8));
            send(b, "from B".getBytes(StandardCharsets.UTF_8));
            Wait.until("both clients' text", () -> anyRow(list, 0, "|from A") && anyRow(list, 0, "|from B"));

            type(R.id.tcp_content_send, "hello all");
            click(R.id.btn_tcp_send);
            assertTrue(anyRow(list, 1, "|hello all"));
            assertEquals("hello all", new String(read(a, 9), StandardCharsets.UTF_8));
            assertEquals("hello all", new String(read(b, 9), StandardCharsets.UTF_8));

            Wait.select(screen.findViewById(R.id.work_hex_spinner), 1);
            send(a, new byte[]{0x01, (byte) 0xAB});
            // In hex mode (spinner 1), received bytes show as lower-case pairs, each followed by a
            // space, so 0x01 0xAB becomes "01 ab ". Typed hex "01AB" is sent as those same two
            // bytes.
            Wait.until("the bytes in hex", () -> anyRow(list, 0, "|01 ab "));
            type(R.id.tcp_content_send, "01AB");
            click(R.id.btn_tcp_send);
            assertArrayEquals(new byte[]{0x01, (byte) 0xAB}, read(b, 2));
            // Two readers are live, one for each client. Closing a with SO_LINGER 0 resets the
            // link, and the count dropping by one shows that client's reader has ended.
            assertEquals(before + 2, receivers());
            a.setSoLinger(true, 0);
            a.close();
            Wait.until("the reset client's reader to end", () -> receivers() == before + 1);

            // Pressing the on button again closes the server, restores the 打开 label and adds a
            // notice row.
            click(R.id.btn_tcp_on);
            assertEquals("打开", onButton());
            assertTrue(anyRow(list, 2, "服务已关闭"));
        }
    }

    @Test
    public void clientConnectsExchangesAndDisconnects() throws Exception {
        open();
        // Work mode 1 is client mode, where the button reads 连接 until a connection exists.
        Wait.select(screen.findViewById(R.id.work_mode_spinner), 1);
        assertEquals("连接", onButton());
        // Backlog 1 and a 5 s accept timeout are used. The screen connects from its own thread, so
        // accept blocks until that connect arrives.
        try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
            server.setSoTimeout(5000);
            type(R.id.tcp_ip, "127.0.0.1");
            type(R.id.tcp_ports, String.valueOf(server.getLocalPort()));
            click(R.id.btn_tcp_on);
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                Wait.until("the connected notice", () -> "断开".equals(onButton()));
                assertTrue(anyRow(list, 2, "127.0.0.1:" + server.getLocalPort() + "连接成功"));

                send(peer, "from server".getBytes(StandardCharsets.UTF_8));
                Wait.until("the server's text", () -> anyRow(list, 0, "|from server"));
                type(R.id.tcp_content_send, "from app");
                click(R.id.btn_tcp_send);
                assertEquals("from app", new String(read(peer, 8), StandardCharsets.UTF_8));

                // Disconnecting from the app must close its socket, so the peer's next read sees
                // end of stream (-1).
                click(R.id.btn_tcp_on);
                assertEquals("连接", onButton());
                assertEquals(-1, peer.getInputStream().read());
            }
            // Reconnects a moment later, as a person would, then the server closes the link.
            Wait.idleFor(300);
            // Notices are counted first, so only rows added by the second connection are searched
            // for the server-disconnect notice.
            int notices = Screens.rows(list, 2).size();
            click(R.id.btn_tcp_on);
            // Closing the accepted socket when this try ends makes the server drop the link, and
            // the app must return to 连接 by itself.
            try (Socket peer = server.accept()) {
                Wait.until("the second connection", () -> "断开".equals(onButton()));
            }
            Wait.until("the server's close", () -> "连接".equals(onButton()));
            assertTrue(Screens.rows(list, 2).subList(notices, Screens.rows(list, 2).size()).stream()
                    .anyMatch(r -> r.endsWith("|服务器断开连接")));
        }
    }

    @Test
    public void sendingNeedsAnOpenLinkAndAFailedConnectIsShown() throws Exception {
        open();
        type(R.id.tcp_content_send, "too early");
        click(R.id.btn_tcp_send);
        // Sending before the server is open only adds a notice, and no sent row.
        assertTrue(anyRow(list, 2, "|请先打开服务"));
        // Another ServerSocket holds this port, so opening the screen's server on it fails and the
        // label stays at 打开.
        try (ServerSocket busy = new ServerSocket(0)) {
            type(R.id.tcp_ports, String.valueOf(busy.getLocalPort()));
            click(R.id.btn_tcp_on);
            Wait.until("the failed open", () -> anyRow(list, 2, ":" + busy.getLocalPort() + "服务打开失败"));
            assertEquals("打开", onButton());
        }

        Wait.select(screen.findViewById(R.id.work_mode_spinner), 1);
        click(R.id.btn_tcp_send);
        assertTrue(anyRow(list, 2, "|请先建立连接"));

        type(R.id.tcp_ip, "127.0.0.1");
        // An empty port fails straight away, so it is checked without waiting. A port with no
        // listener fails only after a connect attempt, so that case waits.
        type(R.id.tcp_ports, "");
        click(R.id.btn_tcp_on);
        assertTrue(anyRow(list, 2, "|127.0.0.1:连接失败"));
        int port = Screens.freePort();
        type(R.id.tcp_ports, String.valueOf(port));
        click(R.id.btn_tcp_on);
        Wait.until("the failure notice", () -> anyRow(list, 2, "|127.0.0.1:" + port + "连接失败"));
        assertEquals("连接", onButton());
        // None of the attempts in this test produced a sent row.
        assertEquals(Arrays.asList(), Screens.rows(list, 1));
    }
}
