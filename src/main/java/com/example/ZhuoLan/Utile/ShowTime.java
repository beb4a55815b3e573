/*
 * Formats the current moment as two-digit month and day followed by 24-hour time with seconds,
 * with no year, in the default time zone.
 */
package com.example.ZhuoLan.Utile;

import java.text.SimpleDateFormat;
import java.util.Date;

    public class ShowTime {
    //获取当前时间
    public static String showdataTime(){

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss");
        java.util.Date date = new Date();
        String time = sdf.format(date);

        return time;
    }
}
