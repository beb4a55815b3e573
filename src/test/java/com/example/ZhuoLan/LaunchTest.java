/*
 * Drives the launch path under Robolectric: the splash activity's timed hand-off to Hall,
 * switching Hall's tabs through its RadioGroup, and Hall's fragments across a recreate. Time moves
 * by idling the main looper, so the splash delay passes without real waiting. Wait is used only
 * where Home's background search must finish first.
 */
package com.example.ZhuoLan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.example.ZhuoLan.communication.Communication;
import com.example.ZhuoLan.home.Home;
import com.example.ZhuoLan.remoteIO.Pages;
import com.example.ZhuoLan.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Starts the app as its launcher does: the splash, then Hall and its four tabs. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensHallAfterTwoSeconds() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1900 ms is short of the two-second delay, so the splash must still be running. The next
        // 200 ms brings the clock to 2100 ms, past it, so Hall has been started and the splash is
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Hall.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void eachTabShowsItsFragmentAndHidesThePreviousOne() {
        Hall hall = Screens.hall();
        RadioGroup tabs = hall.findViewById(R.id.rg_main);
        int[] buttons = {R.id.rd_home_btn1, R.id.rd_home_btn2, R.id.rd_home_btn3, R.id.rd_home_btn4};
        Class<?>[] screens = {Home.class, Communication.class, Pages.class, User.class};
        Fragment previous = null;
        // Each tab adds its fragment on first selection and keeps earlier ones added but hidden.
        // After tab i+1 the manager holds i+1 fragments in selection order, so the one just shown
        // is at index i.
        for (int i = 0; i < 4; i++) {
            tabs.check(buttons[i]);
            shadowOf(Looper.getMainLooper()).idle();
            List<Fragment> added = hall.getSupportFragmentManager().getFragments();
            assertEquals(i + 1, added.size());
            Fragment shown = added.get(i);
            assertEquals(screens[i], shown.getClass());
            assertTrue(shown.isVisible());
            if (previous != null) {
                assertTrue(previous.isAdded());
                assertTrue(previous.isHidden());
            }
            previous = shown;
        }
        // Returning to the first tab shows Home's existing fragment again and hides the fourth one
        // that was last shown.
        tabs.check(R.id.rd_home_btn1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hall.getSupportFragmentManager().getFragments().get(0).isVisible());
        assertTrue(previous.isHidden());
    }

    @Test
    public void recreatedHallReusesItsRestoredTabs() {
        int toasts = ShadowToast.shownToastCount();
        ActivityController<Hall> controller = Robolectric.buildActivity(Hall.class).setup();
        // Waits for Home's first search toast, as Screens.hall does, but keeps the controller so
        // the activity can be recreated afterwards.
        Wait.until("Home's first search to end", () -> ShadowToast.shownToastCount() > toasts);
        ((RadioGroup) controller.get().findViewById(R.id.rg_main)).check(R.id.rd_home_btn3);
        shadowOf(Looper.getMainLooper()).idle();
        Hall hall = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> added = hall.getSupportFragmentManager().getFragments();
        // Only Home and Pages were added before the recreate. Exactly two afterwards means the
        // restored fragments are reused rather than added again, and Pages keeps its shown state
        // while Home stays hidden.
        assertEquals(2, added.size());
        assertTrue(added.get(0).isHidden());
        assertTrue(added.get(1) instanceof Pages && added.get(1).isVisible());
    }
}
