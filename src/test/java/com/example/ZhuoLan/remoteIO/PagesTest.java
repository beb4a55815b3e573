/*
 * Drives the Remote I/O tab inside Hall under Robolectric against a ModbusIoDevice on a free
 * loopback port, in both its RTU-over-TCP and its Modbus TCP framing. Each test selects the tab,
 * fills the IP and port fields and clicks the connect button, which becomes the disconnect button
 * once its text changes. Relay buttons are checked through the device's coil table and the
 * matching status checkbox, and polled inputs through the tab's checkboxes and analog text. One
 * test counts live Pages.CReceivedThread threads to show that a reset link ends the reader;
 * another connects to a port with no listener.
 */
package com.example.ZhuoLan.remoteIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.ZhuoLan.Hall;
import com.example.ZhuoLan.R;
import com.example.ZhuoLan.Wait;
import com.example.ZhuoLan.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import standin.ModbusIoDevice;

/** The Remote I/O tab as Hall hosts it, against the Modbus I/O stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Left null by tests that never call connect; stopDevice closes it only when set.
     */
    private ModbusIoDevice device;
    private Hall hall;

    @After
    public void stopDevice() throws Exception {
        if (device != null) {
            device.close();
        }
    }

    private void openTab() {
        hall = Screens.hall();
        ((RadioGroup) hall.findViewById(R.id.rg_main)).check(R.id.rd_home_btn3);
        // Runs whatever the radio check posted to the main looper before the test reads the tab's
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) hall.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) hall.findViewById(id)).isChecked();
    }

    private void click(int id) {
        hall.findViewById(id).performClick();
    }

    private void connect(boolean rtu) throws Exception {
        // Port 0 lets the device take any free port, which is then typed into portedt. Coils 0 and
        // 2 on with coil 1 off give di1 on, di2 off and di3 on in awaitPoll; input registers 0, 1
        // and 7 feed ai1, ai2 and ai8.
        device = new ModbusIoDevice(InetAddress.getLoopbackAddress(), 0, rtu);
        device.setCoil(0, true);
        device.setCoil(2, true);
        device.setInputRegister(0, 512);
        device.setInputRegister(1, 256);
        device.setInputRegister(7, 1024);
        ((EditText) hall.findViewById(R.id.ipedt)).setText("127.0.0.1");
        ((EditText) hall.findViewById(R.id.portedt)).setText(String.valueOf(device.port()));
        click(R.id.netconnbtn);
        Wait.until("the connection", () -> "断开".equals(text(R.id.netconnbtn)));
        assertEquals("连接成功！", ShadowToast.getTextOfLatestToast());
        // The tab asks for the device's parameters on connecting; each reply is read as one frame,
        // so a click waits for that reply as a person would.
        Wait.idleFor(300);
    }

    private void switchRelay(int button, int checkBox, int coil, boolean on) {
        click(button);
        // Waits until the device's coil and the tab's checkbox both show the new state, so a write
        // that reaches the device without the checkbox changing, or the reverse, does not pass.
        Wait.until("relay coil " + coil, () -> device.coil(coil) == on && checked(checkBox) == on);
    }

    private void awaitPoll() {
        // The expected analog text is register value × 10 / 2048: 512 gives 2.5, 256 gives 1.25
        // and 1024 gives 5.0.
        Wait.until("the polled inputs", () -> checked(R.id.di1statuschb) && checked(R.id.di3statuschb)
                && "2.5".equals(text(R.id.ai1txtv)) && "5.0".equals(text(R.id.ai8txtv)));
        assertEquals(false, checked(R.id.di2statuschb));
        assertEquals("1.25", text(R.id.ai2txtv));
    }

    @Test
    public void rtuFramesSwitchRelaysAndPollTheInputs() throws Exception {
        openTab();
        // The tab opens in the mode that the RTU device answers, with 4196 in the port field.
        assertEquals("4196", text(R.id.portedt));
        connect(true);
        // Relay buttons 1 to 3 write coils 0x10 to 0x12; turning relay 3 off must leave relay 1's
        // coil on.
        switchRelay(R.id.rl1btnon, R.id.rl1statuschb, 0x10, true);
        switchRelay(R.id.rl3btnon, R.id.rl3statuschb, 0x12, true);
        switchRelay(R.id.rl3btnoff, R.id.rl3statuschb, 0x12, false);
        assertTrue(device.coil(0x10));
        awaitPoll();

        // Switching to mode item 1, the one the Modbus TCP test uses, while connected drops the
        // link and resets the port field to 502.
        Wait.select(hall.findViewById(R.id.mode_spinner), 1);
        assertEquals("连接", text(R.id.netconnbtn));
        assertEquals("502", text(R.id.portedt));
    }

    @Test
    public void tcpFramesSwitchARelayAndPollTheInputs() throws Exception {
        openTab();
        Wait.select(hall.findViewById(R.id.mode_spinner), 1);
        connect(false);
        switchRelay(R.id.rl2btnon, R.id.rl2statuschb, 0x11, true);
        awaitPoll();
        click(R.id.netconnbtn);
        assertEquals("连接", text(R.id.netconnbtn));
    }

    @Test
    public void aLinkTheDeviceResetsEndsTheReader() throws Exception {
        openTab();
        // Taken as a baseline, so the checks hold whatever reader threads already exist.
        long before = readers();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ((EditText) hall.findViewById(R.id.ipedt)).setText("127.0.0.1");
            ((EditText) hall.findViewById(R.id.portedt)).setText(String.valueOf(server.getLocalPort()));
            click(R.id.netconnbtn);
            Socket link = server.accept();
            Wait.until("the connection", () -> "断开".equals(text(R.id.netconnbtn)));
            assertEquals(before + 1, readers());
            // Linger on with a zero timeout makes close send a TCP reset instead of a normal
            // close, after which the reader thread is expected to end.
            link.setSoLinger(true, 0);
            link.close();
            Wait.until("the reader to end", () -> readers() == before);
        }
    }

    private static long readers() {
        // Counts live threads whose class is Pages.CReceivedThread; getAllStackTraces lists only
        // threads that are alive.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof Pages.CReceivedThread).count();
    }

    @Test
    public void connectingWhereNothingListensFails() throws Exception {
        openTab();
        ((EditText) hall.findViewById(R.id.ipedt)).setText("127.0.0.1");
        ((EditText) hall.findViewById(R.id.portedt)).setText(String.valueOf(Screens.freePort()));
        click(R.id.netconnbtn);
        Wait.until("the failure toast", () -> "连接失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("连接", text(R.id.netconnbtn));
    }
}
