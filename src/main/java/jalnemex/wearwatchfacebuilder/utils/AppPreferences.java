/*
 * Static getters and setters over the app's default SharedPreferences. Every value is stored as a
 * String and converted on read, with a default when the key is missing.
 */
package jalnemex.wearwatchfacebuilder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.watchface.info.Weather;

public class AppPreferences {

    private static final String TAG = AppPreferences.class.getCanonicalName();

    public static WatchShape getWatchType(Context context) {
        try {
            // The stored text must match an enum constant name exactly. Any exception, including
            // an unknown name, is logged and falls back to ROUND.
            return WatchShape.valueOf(getPreferences(context).getString("pref_watch_type", WatchShape.ROUND.toString()));
        } catch (Exception e) {
            Log.w(TAG, "getWatchType: Error.", e);
            return WatchShape.ROUND;
        }
    }

    public static EditMode getEditMode(Context context) {
        try {
            return EditMode.valueOf(getPreferences(context).getString("pref_edit_mode", EditMode.SIMPLE.toString()));
        } catch (Exception e) {
            Log.w(TAG, "getEditMode: Error.", e);
            return EditMode.SIMPLE;
        }
    }

    public static String getWeatherLocation(Context context) {
        // Returns null when no location has been saved.
        return getPreferences(context).getString("pref_weather_location", null);
    }

    public static Weather.TempUnit getWeatherUnit(Context context) {
        // Has no fallback: a stored name that is not a TempUnit constant throws
        // IllegalArgumentException to the caller.
        return Weather.TempUnit.valueOf(getPreferences(context).getString("pref_weather_unit", "CELSIUS"));
    }

    public static int getWeatherFrequency(Context context) {
        // Defaults to "60". Stored text that is not an integer throws NumberFormatException.
        return Integer.parseInt(getPreferences(context).getString("pref_weather_frequency", "60"));
    }

    public static void setHasPremium(Context context, boolean hasPremium) {
        // Stored as the text "true" or "false". hasPremium reads anything other than a
        // case-insensitive "true" as false.
        getPreferences(context).edit().putString("pref_has_premium", String.valueOf(hasPremium)).apply();
    }

    public static boolean hasPremium(Context context) {
        return Boolean.parseBoolean(getPreferences(context).getString("pref_has_premium", "false"));
    }

    public static int getPhoneFrequency(Context context) {
        return Integer.parseInt(getPreferences(context).getString("pref_phone_frequency", "10"));
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
