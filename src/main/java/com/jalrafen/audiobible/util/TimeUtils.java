/*
 * Turns durations and epoch times into display strings: clock-style durations, a worded duration
 * in hours and minutes, a fixed date-time pattern in the device time zone, and a time of day in
 * UTC using the device's time format. Millisecond inputs are truncated to whole seconds or
 * minutes, never rounded.
 */
package com.jalrafen.audiobible.util;

import com.jalrafen.audiobible.app.BibleApplication;

import j$.util.DesugarTimeZone;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtils
{
    // Private Constants

    private static final long SECONDS_IN_MINUTE = 60L;
    private static final long MILLIS_IN_SECOND = 1000L;
    private static final long SECONDS_IN_HOUR = 60 * 60L;
    private static final long MILLIS_IN_MINUTE = SECONDS_IN_MINUTE * MILLIS_IN_SECOND;
    private static final long MILLIS_IN_HOUR = SECONDS_IN_HOUR * MILLIS_IN_SECOND;

    // Private Constructors

    private TimeUtils() {}

    // Public Methods (Static)

    public static String secondsToDurationString(long seconds)
    {
        return secondsToDurationString(seconds, false);
    }

    /**
     * Peels off whole hours and then whole minutes by repeated subtraction; what is left is
     * seconds. For example, 3725 gives 1 hour, 2 minutes and 5 seconds, shown as "1:02:05". 125
     * gives "2:05", or "02:05" with zeroPad. The hour field appears only when there is at least
     * one hour.
     */
    public static String secondsToDurationString(long seconds, boolean zeroPad)
    {
        long hr = 0;
        while (seconds >= SECONDS_IN_HOUR)
        {
            hr++;
            seconds -= SECONDS_IN_HOUR;
        }
        long min = 0;
        while (seconds >= SECONDS_IN_MINUTE)
        {
            min++;
            seconds -= SECONDS_IN_MINUTE;
        }
        String result;
        if (hr > 0)
        {
            result = zeroPad ? String.format(Locale.US, "%02d:%02d:%02d", hr, min, seconds) : String.format(Locale.US, "%d:%02d:%02d", hr, min, seconds);
        }
        else
        {
            result = zeroPad ? String.format(Locale.US, "%02d:%02d", min, seconds) : String.format(Locale.US, "%d:%02d", min, seconds);
        }
        return result;
    }

    public static String millisToDurationString(long millis)
    {
        return millisToDurationString(millis, false);
    }

    public static String millisToDurationString(long millis, boolean zeroPad)
    {
        // Integer division drops the fraction, so 59999 ms shows as "0:59".
        return secondsToDurationString(millis / 1000L, zeroPad);
    }

    /**
     * Seconds are dropped. For example, 3723000 ms is 1 hour with 123000 ms left, which is 2
     * minutes, giving "1 hour, 2 minutes". 7200000 gives "2 hours" with no minute part.
     */
    public static String millisToLongDurationString(long millis)
    {
        long hr = millis / MILLIS_IN_HOUR;
        long remainder = millis - (hr * MILLIS_IN_HOUR);
        long min = remainder / MILLIS_IN_MINUTE;
        String result;
        if (hr == 0)
        {
            result = stringForAmount(min, "minute");
        }
        else
        {
            result = stringForAmount(hr, "hour");
            if (min > 0)
            {
                result += ", " + stringForAmount(min, "minute");
            }
        }
        return result;
    }

    public static String millisToDateString(long millis)
    {
        // Formats in the device time zone. HH is the 24-hour clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return format.format(calendar.getTime());
    }

    public static String millisToTimeString(long millis)
    {
        // Formatting in UTC makes millis read as time elapsed since midnight. For example, 5400000
        // shows as 1:30 AM or 01:30, depending on the device's 12- or 24-hour setting.
        Calendar calendar = Calendar.getInstance(DesugarTimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(millis);
        DateFormat format = android.text.format.DateFormat.getTimeFormat(BibleApplication.getContext());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    // Private Methods (Static)

    private static String stringForAmount(long amount, String unitName)
    {
        // Adds "s" only when the amount is greater than 1: 1 gives "1 hour", 2 gives "2 hours".
        return amount + " " + unitName + (amount > 1L ? "s" : "");
    }
}
