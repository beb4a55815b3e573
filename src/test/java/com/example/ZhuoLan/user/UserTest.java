/*
 * Opens the tab behind rd_home_btn4 in Hall and checks that each of its two links starts an
 * ACTION_VIEW intent for the same web address.
 */
package com.example.ZhuoLan.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;

import com.example.ZhuoLan.Hall;
import com.example.ZhuoLan.R;
import com.example.ZhuoLan.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void bothLinksOpenTheWebPage() {
        Hall hall = Screens.hall();
        ((RadioGroup) hall.findViewById(R.id.rg_main)).check(R.id.rd_home_btn4);
        // Lets the tab switch finish before the links are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        for (int link : new int[]{R.id.zlan_url, R.id.zlan_url_jianjie}) {
            hall.findViewById(link).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // intent its own click started.
            Intent view = shadowOf(hall).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://www.vendor.example/", view.getDataString());
        }
    }
}
