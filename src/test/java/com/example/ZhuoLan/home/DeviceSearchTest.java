/*
 * Drives Hall's device search and DevParamActivity's settings screen under Robolectric. Some tests
 * start a SerialServerDevice on loopback answering for two devices, and one starts nothing. Search
 * tests build Hall, wait until its list reaches the expected row count, then read rows as maps by
 * column key. The round-trip test follows a row click through the intent Hall starts into
 * DevParamActivity, hands that activity's result back to Hall, then checks both the server's
 * stored settings and the refreshed list. The remaining tests open DevParamActivity directly on a
 * CDev built from a hand-made packet, then check what a save refuses or writes into the result
 * packet.
 */
package com.example.ZhuoLan.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import com.example.ZhuoLan.Hall;
import com.example.ZhuoLan.R;
import com.example.ZhuoLan.Wait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;

import example.adzldevmanagelib.CDev;
import standin.SerialServerDevice;

/** Home's device search and DevParamActivity's settings, against the serial-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
    /**
     * Rows show a MAC as twelve uppercase hex digits with no separators, so MAC2 must appear as
     * 0014970A0BFC; 0x97 and 0xFC lie outside the byte range, hence the casts.
     */
    private static final byte[] MAC1 = {0x00, 0x14, (byte) 0x97, 0x01, 0x02, 0x03};
    private static final byte[] MAC2 = {0x00, 0x14, (byte) 0x97, 0x0A, 0x0B, (byte) 0xFC};
    /**
     * Stays null in every test that never calls startDevices, which is why stopDevices checks
     * before closing.
     */
    private SerialServerDevice devices;

    @After
    public void stopDevices() {
        if (devices != null) {
            devices.close();
        }
    }

    private void startDevices() throws Exception {
        devices = new SerialServerDevice(InetAddress.getLoopbackAddress(), SerialServerDevice.PORT);
        // The tests expect rows and the server's indices in the order added: DEV-ONE is index 0
        // and row seq 1, DEV-TWO is index 1 and row seq 2.
        devices.addDevice("127.0.0.21", MAC1, "DEV-ONE");
        devices.addDevice("127.0.0.22", MAC2, "DEV-TWO");
    }

    private static ListView listOf(Hall hall) {
        return hall.findViewById(R.id.dev_lstv);
    }

    private static Hall hallWithDevices(int count) {
        Hall hall = Robolectric.buildActivity(Hall.class).setup().get();
        // The list fills after setup returns, so this polls; a list that settles at any other row
        // count never satisfies the wait.
        Wait.until(count + " devices listed", () -> listOf(hall).getCount() == count);
        return hall;
    }

    @SuppressWarnings("unchecked")
    private static String cell(Hall hall, int row, String key) {
        // Each adapter item is a Map from column key to value; String.valueOf turns a missing key
        // into the text "null" instead of throwing, and trim drops padding around the shown text.
        return String.valueOf(((Map<String, Object>) listOf(hall).getAdapter().getItem(row)).get(key)).trim();
    }

    @Test
    public void searchListsEveryDeviceWithItsIpMacAndName() throws Exception {
        startDevices();
        Hall hall = hallWithDevices(2);
        // Sequence numbers count from 1, not from the list position 0.
        assertEquals("1", cell(hall, 0, "dev_seq"));
        assertEquals("127.0.0.21", cell(hall, 0, "dev_ip"));
        assertEquals("00149701020" + "3", cell(hall, 0, "dev_mac"));
        assertEquals("DEV-ONE", cell(hall, 0, "dev_name"));
        assertEquals("2", cell(hall, 1, "dev_seq"));
        assertEquals("127.0.0.22", cell(hall, 1, "dev_ip"));
        assertEquals("0014970A0BFC", cell(hall, 1, "dev_mac"));
        assertEquals("DEV-TWO", cell(hall, 1, "dev_name"));
    }

    @Test
    public void withNoDeviceTheSearchAndTheSettingsButtonSaySo() {
        Hall hall = Robolectric.buildActivity(Hall.class).setup().get();
        // No server is started here, so the search finds nothing and says so by toast; the
        // settings button then refuses with its own toast and starts no activity.
        Wait.until("the empty-search toast", () -> "局域网内暂无设备！".equals(ShadowToast.getTextOfLatestToast()));
        ((Button) hall.findViewById(R.id.devsetbtn)).performClick();
        assertEquals("暂无可设置设备！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(hall).getNextStartedActivity());
    }

    @Test
    public void savedSettingsReachTheDeviceAndTheRefreshedList() throws Exception {
        startDevices();
        Hall hall = hallWithDevices(2);
        ListView list = listOf(hall);
        // Clicking row 1 makes Hall start DevParamActivity for a result; building the activity
        // from that same intent gives it the second device, as the prefilled name and IP show.
        shadowOf(list).performItemClick(1);
        ShadowActivity.IntentForResult opened = shadowOf(hall).getNextStartedActivityForResult();
        DevParamActivity settings = Robolectric.buildActivity(DevParamActivity.class, opened.intent).setup().get();
        EditText name = settings.findViewById(R.id.devicename_edt);
        EditText ip = settings.findViewById(R.id.localip_edt);
        assertEquals("DEV-TWO", name.getText().toString());
        assertEquals("127.0.0.22", ip.getText().toString());
        name.setText("RENAMED");
        ip.setText("127.0.0.42");
        set(settings, R.id.destip_edt, "127.100.100.200");
        ((Button) settings.findViewById(R.id.param_set)).performClick();
        assertTrue(settings.isFinishing());
        // Result code 1 is passed back to Hall below; receiveResult matches it to Hall's request
        // by the intent Hall started with.
        assertEquals(1, shadowOf(settings).getResultCode());

        shadowOf(hall).receiveResult(opened.intent, 1, shadowOf(settings).getResultIntent());
        // Hall sends the saved settings on after receiving the result, so the wait watches the
        // server's stored name for device 1, while device 0 must stay untouched.
        Wait.until("the device to hold its new settings", () -> "RENAMED".equals(devices.name(1)));
        assertEquals("127.0.0.42", devices.ip(1));
        assertEquals("DEV-ONE", devices.name(0));
        // After the refresh the list must still hold two rows, with row 1 showing the new name and
        // IP.
        Wait.until("the refreshed list", () -> list.getCount() == 2 && "RENAMED".equals(cell(hall, 1, "dev_name")));
        assertEquals("127.0.0.42", cell(hall, 1, "dev_ip"));

        // A shorter destination replaces the longer one whole.
        shadowOf(list).performItemClick(1);
        opened = shadowOf(hall).getNextStartedActivityForResult();
        settings = Robolectric.buildActivity(DevParamActivity.class, opened.intent).setup().get();
        assertEquals("127.100.100.200", text(settings, R.id.destip_edt));
        set(settings, R.id.destip_edt, "127.0.0.9");
        save(settings);
        shadowOf(hall).receiveResult(opened.intent, 1, shadowOf(settings).getResultIntent());
        Wait.until("the device to take the new destination", () -> !"127.100.100.200".equals(destOf(1)));
        assertEquals("127.0.0.9", destOf(1));
    }

    private String destOf(int device) {
        // Parses the packet the server currently holds for that device, so it reflects what the
        // device stored, not what the screen sent.
        return new CDev(devices.packet(device)).CM_GetDestIPOrDomain();
    }

    private static DevParamActivity open(CDev dev) {
        // Opens the settings screen without Hall or a server, handing it the device under the
        // "dev" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevParamActivity.class);
        intent.putExtra("dev", dev);
        return Robolectric.buildActivity(DevParamActivity.class, intent).setup().get();
    }

    private static CDev freshDevice() {
        // Every byte not set below stays 0. Byte 2 is 1 here, and
        // wifiAndTargetHostsSurviveSaveAndReopen expects a saved packet to carry 2 there. The ten
        // bytes at 41 are SERIAL followed by four spaces.
        byte[] packet = new byte[170];
        packet[0] = 0x5A;
        packet[1] = 0x4C;
        packet[2] = 0x01;
        System.arraycopy(new byte[]{127, 0, 0, 30}, 0, packet, 3, 4);
        System.arraycopy(new byte[]{(byte) 255, (byte) 255, (byte) 255, 0}, 0, packet, 7, 4);
        System.arraycopy(MAC1, 0, packet, 34, 6);
        System.arraycopy("SERIAL    ".getBytes(), 0, packet, 41, 10);
        packet[40] = 4;
        return new CDev(packet);
    }

    private static void set(DevParamActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(DevParamActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * A click either refuses with a toast and leaves the screen open, or finishes it with the new
     * packet under the "param" result extra.
     */
    private static void save(DevParamActivity a) {
        ((Button) a.findViewById(R.id.param_set)).performClick();
    }

    @Test
    public void wep64NeedsAFiveCharacterPassword() {
        DevParamActivity a = open(freshDevice());
        // With item 1 of the encryption spinner, whose toast names WEP64, a three-character
        // password is refused and a five-character one accepted.
        Wait.select(a.findViewById(R.id.wifi_jiami_type), 1);
        set(a, R.id.wifipwd_edit, "abc");
        save(a);
        assertEquals("WEP64加密方式的密码长度必须为5位", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        set(a, R.id.wifipwd_edit, "abcde");
        save(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void anIpTargetMixedWithADomainTargetIsRefused() {
        DevParamActivity a = open(freshDevice());
        set(a, R.id.mudiIP_1, "127.0.0.5");
        set(a, R.id.mudiport_1, "502");
        set(a, R.id.mudiIP_2, "plc.local");
        set(a, R.id.mudiport_2, "503");
        // Target 1 is an IP address and target 2 a domain name; the save refuses that pair with a
        // toast and the screen stays open.
        save(a);
        assertEquals("DNS域名长度超限：ip+域名 两种模式长度超限，请重新编辑", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void theDeviceGapTimeIsKeptAndEmptyFrameFieldsAreRefused() {
        CDev dev = freshDevice();
        // The gap time set on the device, 20, must show in gaptime_edt and must still be in the
        // packet after a save.
        dev.CM_SetGapTime((byte) 20);
        DevParamActivity a = open(dev);
        Wait.idleFor(100);
        assertEquals("20", text(a, R.id.gaptime_edt));
        set(a, R.id.gaptime_edt, "");
        // An empty gap time, then an empty frame start byte, each get the same empty-field toast,
        // and neither save finishes the screen.
        save(a);
        assertEquals("参数不能为空", ShadowToast.getTextOfLatestToast());
        set(a, R.id.gaptime_edt, "20");
        set(a, R.id.frameStartbyte_edit, "");
        save(a);
        assertEquals("参数不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        set(a, R.id.frameStartbyte_edit, "0");
        save(a);
        assertEquals("20", new CDev(packetOf(a)).m_GetGapTime());
    }

    private static byte[] packetOf(DevParamActivity a) {
        // Fails at once if the last save was refused, instead of reading a result the screen never
        // set.
        assertTrue(a.isFinishing());
        return shadowOf(a).getResultIntent().getByteArrayExtra("param");
    }

    @Test
    public void savesKeepEveryEntryOfTheTagArea() {
        CDev dev = freshDevice();
        // The entry tagged 2 carries "office", which reopened screens show as the Wi-Fi name; the
        // entry tagged 9 holds two raw bytes that must pass through saves unchanged.
        dev.InsertVar2Param(1, (byte) 2, "office", 6, null);
        dev.InsertVar2Param(3, (byte) 9, "", 2, new byte[]{1, 2}); // a setting this screen does not edit
        DevParamActivity a = open(dev);
        set(a, R.id.wifipwd_edit, "k3y!5");
        set(a, R.id.mudiIP_1, "127.0.0");
        set(a, R.id.mudiport_1, "502");
        set(a, R.id.mudiIP_2, "127.0.0.6");
        set(a, R.id.mudiport_2, "503");
        save(a);
        a = open(new CDev(packetOf(a)));
        assertEquals("office", text(a, R.id.wifiname_edit));
        assertEquals("127.0.0.6", text(a, R.id.mudiIP_1));
        assertEquals("503", text(a, R.id.mudiport_1));

        set(a, R.id.wifiname_edit, "lab");
        set(a, R.id.mudiIP_1, "plc.local");
        set(a, R.id.mudiport_1, "502");
        set(a, R.id.mudiIP_2, "hmi.local");
        set(a, R.id.mudiport_2, "1024");
        // Both targets are now domain names and the password is not retyped; the reopened screen
        // must show both names, the new Wi-Fi name and the old password, and tag 9 must still hold
        // {1, 2}.
        save(a);
        byte[] packet = packetOf(a);
        assertArrayEquals(new byte[]{1, 2}, new CDev(packet).FindVar2Param((byte) 9));
        a = open(new CDev(packet));
        assertEquals("lab", text(a, R.id.wifiname_edit));
        assertEquals("k3y!5", text(a, R.id.wifipwd_edit));
        assertEquals("plc.local", text(a, R.id.mudiIP_1));
        assertEquals("hmi.local", text(a, R.id.mudiIP_2));
        assertEquals("1024", text(a, R.id.mudiport_2));

        set(a, R.id.mudiIP_1, "line-4-controller.building-7.north-plant.example");
        // A 48-character domain in target 1, next to hmi.local, gets the same refusal toast as the
        // mixed IP and domain case.
        save(a);
        assertEquals("DNS域名长度超限：ip+域名 两种模式长度超限，请重新编辑", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void wifiAndTargetHostsSurviveSaveAndReopen() {
        DevParamActivity a = open(freshDevice());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Two of the three scan results share the SSID lab-net, yet the spinner must list all
        // three, so entries are not merged by name; picking index 2 copies office into the Wi-Fi
        // name field.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("lab-net", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -40, 2412),
                ShadowScanResult.newInstance("lab-net", "02:00:00:00:00:02", "[WPA2-PSK-CCMP]", -60, 2437),
                ShadowScanResult.newInstance("office", "02:00:00:00:00:03", "[WEP]", -50, 2462)));
        ((Button) a.findViewById(R.id.wifilistBtn)).performClick();
        Spinner ssids = a.findViewById(R.id.wifi_spinner);
        assertEquals(3, ssids.getAdapter().getCount());
        Wait.select(ssids, 2);
        assertEquals("office", text(a, R.id.wifiname_edit));

        // Encryption item 1 with the five-character k3y!5 passes the WEP64 length rule tested
        // above.
        Wait.select(a.findViewById(R.id.wifi_jiami_type), 1);
        set(a, R.id.wifipwd_edit, "k3y!5");
        set(a, R.id.mudiIP_1, "127.0.0.5");
        set(a, R.id.mudiport_1, "502");
        set(a, R.id.mudiIP_2, "127.0.0.6");
        set(a, R.id.mudiport_2, "1503");
        ((CheckBox) a.findViewById(R.id.tcp_submit_mac)).setChecked(true);
        save(a);
        assertTrue(a.isFinishing());

        byte[] packet = shadowOf(a).getResultIntent().getByteArrayExtra("param");
        // Byte 2 was 1 in freshDevice's packet and reads 2 after this save; the encryption type
        // comes back as the text 01000001.
        assertEquals(2, packet[2]);
        assertEquals("01000001", new CDev(packet).m_Get_jiami_type());
        // Reopening on the saved packet must restore every field set above, including the MAC
        // checkbox.
        DevParamActivity b = open(new CDev(packet));
        assertEquals("office", text(b, R.id.wifiname_edit));
        assertEquals("k3y!5", text(b, R.id.wifipwd_edit));
        assertEquals("127.0.0.5", text(b, R.id.mudiIP_1));
        assertEquals("502", text(b, R.id.mudiport_1));
        assertEquals("127.0.0.6", text(b, R.id.mudiIP_2));
        assertEquals("1503", text(b, R.id.mudiport_2));
        assertTrue(((CheckBox) b.findViewById(R.id.tcp_submit_mac)).isChecked());
    }
}
