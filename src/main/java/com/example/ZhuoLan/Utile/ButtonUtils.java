package com.example.ZhuoLan.Utile;

/**
 * Guards a button against a second tap that comes too soon after the first.
 */
public class ButtonUtils {
    /**
     * One static pair serves every button, so a tap on a different id always passes and becomes
     * the one remembered.
     */
    private static final long DIFF = 500;
    private static long lastClickTime;
    private static int lastButtonId = -1;

    /**
     * True when the same button was last let through less than DIFF ms ago.
     */
    public static boolean isFastDoubleClick(int buttonId) {
        long time = System.currentTimeMillis();
        // A blocked tap leaves lastClickTime alone, so the window counts from the last tap let
        // through, not the last tap.
        if (lastButtonId == buttonId && time - lastClickTime < DIFF) {
            return true;
        }
        lastButtonId = buttonId;
        lastClickTime = time;
        return false;
    }
}
