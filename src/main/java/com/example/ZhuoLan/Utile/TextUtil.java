/*
 * Hides the soft keyboard when a touch lands outside a given EditText. The caller passes the touch
 * event, the field and the activity that owns it. The method compares the touch point with the
 * field's bounds and, when the touch is outside them, asks the input method service to hide the
 * keyboard for the field's window.
 */
package com.example.ZhuoLan.Utile;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

//隐藏手机软键盘
public class TextUtil {


    /**
     * 触摸editText以外的区域隐藏键盘
     * @param event
     * @param editText
     * @param activity
     */
    public static void hideKeyboard(MotionEvent event, View editText, Activity activity) {
        if (editText != null) {
            try
            {
            // Views that are not EditText fields are ignored, so the keyboard is left as it is for
            // them.
            if(!(editText instanceof EditText)){
                return;
            }
            int[] location = { 0, 0 };
            editText.getLocationInWindow(location);
            // Example: a field at left 100 with width 200 gives a right edge of 300, so a raw x of
            // 350 falls outside and the keyboard is hidden.
            int left = location[0], top = location[1], right = left + editText.getWidth(), bootom = top + editText.getHeight();// 判断焦点位置坐标是否在空间内，如果位置在控件外，则隐藏键盘

            if (event.getRawX() < left || event.getRawX() > right || event.getRawY() < top || event.getRawY() > bootom)
            {
                IBinder token = editText.getWindowToken();
                //隐藏软键盘
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            }
            }
            catch (Exception e)
            {
                // Any failure is only printed, and the keyboard stays as it was.
                e.printStackTrace();
            }

        }
    }
}
