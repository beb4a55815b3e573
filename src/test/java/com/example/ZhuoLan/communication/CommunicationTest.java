/*
 * Checks that each of the Communication tab's three buttons starts its own screen, comparing class
 * names from the intent Screens.startedBy captures. Each of the three checks builds a fresh Hall.
 */
package com.example.ZhuoLan.communication;

import static org.junit.Assert.assertEquals;

import com.example.ZhuoLan.R;
import com.example.ZhuoLan.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    @Test
    public void eachButtonOpensItsScreen() {
        assertEquals(TcpActivety.class.getName(), Screens.startedBy(R.id.button_tcp).getComponent().getClassName());
        assertEquals(UdpActivety.class.getName(), Screens.startedBy(R.id.button_udp).getComponent().getClassName());
        assertEquals(ModbusActivety.class.getName(),
                Screens.startedBy(R.id.button_modbus).getComponent().getClassName());
    }
}
