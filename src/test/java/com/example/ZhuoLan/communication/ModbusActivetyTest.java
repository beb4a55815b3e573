/*
 * Exercises ModbusActivety over a real loopback Modbus TCP link to a ModbusIoDevice seeded with
 * known holding registers and coils. openConnected builds the screen, connects it, and fills in
 * cong 1, begin 0 and num 3. read picks a function from the mode spinner and waits for the three
 * rows. edit writes one row by moving the focus away from it. Each test closes its device
 * afterwards.
 */
package com.example.ZhuoLan.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ZhuoLan.R;
import com.example.ZhuoLan.Screens;
import com.example.ZhuoLan.Wait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;

import standin.ModbusIoDevice;

/** ModbusActivety through ModbusReq against the Modbus I/O stand-in (Modbus TCP on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class ModbusActivetyTest {
    /**
     * VALUES are the rows' address labels, which show 0, 1 and 2. INPUTS are the editable value
     * fields, one for each of the three rows read.
     */
    private static final int[] VALUES = {R.id.value1, R.id.value2, R.id.value3};
    private static final int[] INPUTS = {R.id.input1, R.id.input2, R.id.input3};

    private ModbusIoDevice device;
    private ActivityController<ModbusActivety> controller;
    private ModbusActivety screen;

    @After
    public void stopDevice() throws Exception {
        if (device != null) {
            device.close();
        }
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The button ignores a second press that comes too soon, so each press waits first. */
    private void execute() {
        // The idle also runs the main looper, so replies to the previous press are shown before
        // the next press is made.
        Wait.idleFor(600);
        ((Button) screen.findViewById(R.id.modbus_send_submit)).performClick();
    }

    private void openConnected() throws Exception {
        // The device is opened on port 0 and the test reads its port back through port(). Holding
        // registers 0 to 2 hold 11, 255 and 4660. Coils 0 and 2 are on, so coil 1 reads as off.
        device = new ModbusIoDevice(InetAddress.getLoopbackAddress(), 0, false);
        device.setHoldingRegister(0, 11);
        device.setHoldingRegister(1, 255);
        device.setHoldingRegister(2, 4660);
        device.setCoil(0, true);
        device.setCoil(2, true);
        controller = Robolectric.buildActivity(ModbusActivety.class, Screens.startedBy(R.id.button_modbus)).setup();
        screen = controller.get();
        type(R.id.modbus_send_ip, "127.0.0.1");
        type(R.id.modbus_send_ports, String.valueOf(device.port()));
        ((Button) screen.findViewById(R.id.modbus_send_on)).performClick();
        // The connect completes off the main thread. The on button's label turning to 关闭 marks
        // success, after which the latest toast names the address and port.
        Wait.until("the connection", () -> "关闭".equals(text(R.id.modbus_send_on)));
        assertEquals("127.0.0.1:" + device.port() + "连接成功", ShadowToast.getTextOfLatestToast());
        type(R.id.modbus_send_cong, "1");
        type(R.id.modbus_send_begin, "0");
        type(R.id.modbus_send_num, "3");
    }

    private void read(int mode, String... expected) {
        Wait.select(screen.findViewById(R.id.modbus_mode_spinner), mode);
        execute();
        // Only the first row's value is waited on. The loop then checks each row's address beside
        // its value.
        Wait.until("the rows", () -> expected[0].equals(text(INPUTS[0])));
        for (int i = 0; i < expected.length; i++) {
            assertEquals(String.valueOf(i), text(VALUES[i]));
            assertEquals(expected[i], text(INPUTS[i]));
        }
    }

    /** Edits a row and moves the focus on, which is when the screen writes it. */
    private void edit(int row, String value) {
        EditText input = screen.findViewById(INPUTS[row]);
        assertTrue(input.requestFocus());
        input.setText(value);
        // (row + 1) % 3 moves the focus to the next row, wrapping from row 2 back to row 0. Losing
        // focus is what makes the screen write the edited row.
        assertTrue(screen.findViewById(INPUTS[(row + 1) % 3]).requestFocus());
    }

    @Test
    public void readsHoldingRegistersInDecimalAndHex() throws Exception {
        openConnected();
        // Mode 2 reads holding registers in decimal. With the hex spinner at 1, the same values
        // show as four-digit 0x numbers: 11 is 0x000B, 255 is 0x00FF and 4660 is 0x1234.
        read(2, "11", "255", "4660");
        Wait.select(screen.findViewById(R.id.work_hex_spinner), 1);
        read(2, "0x000B", "0x00FF", "0x1234");
        // 0xFFFF checks that the top of the 16-bit range shows unsigned. The leading space in
        // begin checks that the start field is still accepted.
        device.setHoldingRegister(1, 0xFFFF);
        type(R.id.modbus_send_begin, " 0");
        read(2, "0x000B", "0xFFFF", "0x1234");
    }

    @Test
    public void readsCoilsAndWritesACoilAndARegister() throws Exception {
        openConnected();
        // Mode 0 reads coils: 1, 0, 1 matches coils 0 and 2 being on. Writing 1 into row 1 must
        // turn coil 1 on.
        read(0, "1", "0", "1");
        edit(1, "1");
        Wait.until("coil 1 on", () -> device.coil(1));

        read(2, "11", "255", "4660");
        edit(0, "500");
        Wait.until("register 0 written", () -> device.holdingRegister(0) == 500);
        // 2.5 is not a whole register value, so the write is refused with a toast.
        edit(1, "2.5");
        assertEquals("写入失败：请核对功能码及数据位", ShadowToast.getTextOfLatestToast());
        // Mode 1 (discrete inputs) and mode 3 (input registers) are read-only. Edits in their rows
        // must leave coil 1 and register 0 unchanged, which is checked after a 300 ms idle.
        read(1, "0", "0", "0");
        edit(1, "0");
        device.setInputRegister(0, 9);
        read(3, "9", "0", "0");
        edit(0, "7");
        Wait.idleFor(300);
        assertTrue("a discrete input's row wrote coil 1", device.coil(1));
        assertEquals("an input register's row wrote register 0", 500, device.holdingRegister(0));
        Wait.select(screen.findViewById(R.id.work_hex_spinner), 1);
        // Register 0 now holds 500, shown in hex as 0x01F4. The hex entry 0xbeef must be written
        // to register 2 as 48879.
        read(2, "0x01F4", "0x00FF", "0x1234");
        edit(2, "0xbeef");
        Wait.until("register 2 written in hex", () -> device.holdingRegister(2) == 0xBEEF);
    }

    @Test
    public void pollsWhileTimedAndStopsWhenPressedAgain() throws Exception {
        openConnected();
        Wait.select(screen.findViewById(R.id.modbus_mode_spinner), 2);
        ((CheckBox) screen.findViewById(R.id.get_time_check)).setChecked(true);
        // In timed mode, an empty or zero interval is rejected with the empty-parameter toast
        // before any polling starts.
        type(R.id.modbus_send_time, "");
        execute();
        assertEquals("参数不能为空", ShadowToast.getTextOfLatestToast());
        type(R.id.modbus_send_time, "0");
        execute();
        assertEquals("参数不能为空", ShadowToast.getTextOfLatestToast());
        // With a 200 ms interval, the submit button becomes a stop button and the begin field is
        // locked. A changed register showing up on screen proves that reads repeat.
        type(R.id.modbus_send_time, "200");
        execute();
        assertEquals("关闭", text(R.id.modbus_send_submit));
        assertFalse(screen.findViewById(R.id.modbus_send_begin).isEnabled());
        Wait.until("the first read", () -> "11".equals(text(R.id.input1)));
        device.setHoldingRegister(0, 12);
        Wait.until("a second read", () -> "12".equals(text(R.id.input1)));

        // Pressing again stops polling. After settling for 300 ms, a change to 13 must not appear
        // within 800 ms, which is four intervals.
        execute();
        assertEquals("执行", text(R.id.modbus_send_submit));
        Wait.idleFor(300);
        device.setHoldingRegister(0, 13);
        Wait.idleFor(800);
        assertEquals("12", text(R.id.input1));

        execute();
        Wait.until("polling again", () -> "13".equals(text(R.id.input1)));
        // Destroying the screen must end polling too, so 14 never replaces 13.
        controller.pause().stop().destroy();
        device.setHoldingRegister(0, 14);
        Wait.idleFor(800);
        assertEquals("a destroyed screen still polls", "13", text(R.id.input1));
    }

    @Test
    public void checksBeforeReadingAFailedConnectAndARefusedRead() throws Exception {
        // With no connection, execute is refused first. Opening with empty ip and port fields then
        // fails the empty-field check, and the label stays at 打开.
        screen = Screens.open(ModbusActivety.class, R.id.button_modbus);
        execute();
        assertEquals("请先打开连接", ShadowToast.getTextOfLatestToast());
        ((Button) screen.findViewById(R.id.modbus_send_on)).performClick();
        assertEquals("参数不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("打开", text(R.id.modbus_send_on));

        // The port from freePort has no listener, so the connect fails. The button returns to 打开,
        // and the toast names the address and port.
        int port = Screens.freePort();
        type(R.id.modbus_send_ip, "127.0.0.1");
        type(R.id.modbus_send_ports, String.valueOf(port));
        ((Button) screen.findViewById(R.id.modbus_send_on)).performClick();
        Wait.until("the failure", () -> "打开".equals(text(R.id.modbus_send_on)));
        assertEquals("127.0.0.1:" + port + "连接超时", ShadowToast.getTextOfLatestToast());

        openConnected();
        // An empty count is rejected before any request is sent. A count of 200 is sent, but the
        // device refuses it, and that refusal surfaces as the read-failure toast.
        type(R.id.modbus_send_num, "");
        execute();
        assertEquals("参数不能为空", ShadowToast.getTextOfLatestToast());
        Wait.select(screen.findViewById(R.id.modbus_mode_spinner), 2);
        type(R.id.modbus_send_num, "200");
        execute();
        Wait.until("the device's refusal", () -> "读取失败：请核对功能码及数据位".equals(ShadowToast.getTextOfLatestToast()));
    }
}
