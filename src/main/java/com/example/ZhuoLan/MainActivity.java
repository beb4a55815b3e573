/*
 * Splash screen that shows a layout for 2000 ms, then opens Hall and finishes itself.
 */
package com.example.ZhuoLan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class MainActivity extends Activity {
    /**
     * Kept so onDestroy can cancel the pending runnable.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_hall_zhuolan_hellow);
        (handler = new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startHall();
            }
        },2000);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early cancels the pending start of Hall.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startHall() {
        Intent intent = new Intent(MainActivity.this, Hall.class);
        startActivity(intent);
        // Removing the splash means Back from Hall does not return here.
        finish();
    }
}
