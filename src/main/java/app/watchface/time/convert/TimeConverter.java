/*
 * Static helpers that turn hour, minute and second counts into milliseconds and turn time values
 * into dial angles, where a full turn is 360 degrees.
 */
package app.watchface.time.convert;

import java.util.Calendar;

import app.watchface.time.WatchCalendar;

/**
 * Converts time spans to milliseconds and time values to rotation degrees on a dial.
 */
public final class TimeConverter {

    private TimeConverter() {
    }

    public static long fromHours(int hours) {
        // The long literal makes the multiplication run in long, so large hour counts don't
        // overflow int.
        return hours * 3600000L;
    }

    public static long fromMinutes(int minutes) {
        return minutes * 60000L;
    }

    public static long fromSeconds(int seconds) {
        return seconds * 1000L;
    }

    /** Degrees of an hour hand on a 12-hour dial. */
    public static float toHours(float hours) {
        return hours / 12f * 360f;
    }

    /** Degrees of a minute hand. */
    public static float toMinutes(float minutes) {
        return minutes / 60f * 360f;
    }

    /** Degrees of a second hand. */
    public static float toSeconds(float seconds) {
        return seconds / 60f * 360f;
    }

    /** Degrees of a second hand that moves smoothly with the milliseconds. */
    public static float fromCalendar(WatchCalendar calendar) {
        // Example: second 15 and 500 ms gives (15000 + 500) / 1000 = 15.5 seconds, then 15.5 / 60
        // * 360 = 93 degrees.
        return toSeconds((fromSeconds(calendar.get(Calendar.SECOND)) + calendar.millisOfSecond) / 1000f);
    }
}
