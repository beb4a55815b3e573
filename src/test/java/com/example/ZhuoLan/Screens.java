package com.example.ZhuoLan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Opens Hall and the test screens as the app does, and reads the screens' message lists. */
public final class Screens {
    private Screens() {
    }

    /**
     * Hall once the search that Home starts on opening has ended: with no device answering, it
     * ends in a toast, which would otherwise race with the toasts a test looks for.
     */
    public static Hall hall() {
        // Counted before building, so a toast from an earlier Hall in the same test cannot end the
        // wait.
        int toasts = ShadowToast.shownToastCount();
        Hall hall = Robolectric.buildActivity(Hall.class).setup().get();
        Wait.until("Home's first search to end", () -> ShadowToast.shownToastCount() > toasts);
        return hall;
    }

    /** The intent that the Communication tab's button starts. */
    public static Intent startedBy(int buttonId) {
        Hall hall = hall();
        ((RadioGroup) hall.findViewById(R.id.rg_main)).check(R.id.rd_home_btn2);
        shadowOf(Looper.getMainLooper()).idle();
        hall.findViewById(buttonId).performClick();
        return shadowOf(hall).getNextStartedActivity();
    }

    public static <T extends Activity> T open(Class<T> screen, int buttonId) {
        // The screen starts from the very intent that Hall's button built.
        return Robolectric.buildActivity(screen, startedBy(buttonId)).setup().get();
    }

    /** "name|address or time|content" of each row of the given type (0 received, 1 sent, 2 notice). */
    @SuppressWarnings("unchecked")
    public static List<String> rows(ListView list, int type) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<String, Object> row = (Map<String, Object>) list.getAdapter().getItem(i);
            // Comparing through Integer.valueOf means a row with no tcp_type, or a non-Integer
            // one, never matches.
            if (Integer.valueOf(type).equals(row.get("tcp_type"))) {
                // A missing field prints as "null" instead of failing.
                out.add(row.get("tcp_name") + "|" + row.get("tcp_time") + "|" + row.get("tcp_content_16"));
            }
        }
        return out;
    }

    public static boolean anyRow(ListView list, int type, String endsWith) {
        return rows(list, type).stream().anyMatch(r -> r.endsWith(endsWith));
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed on return, so nothing
        // listens there; tests rely on that for refused connections.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
