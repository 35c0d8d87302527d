/*
 * Defines the cache keys that weather tags read and writes a Weather into the cache under them.
 * Numbers are stored as their String.valueOf text, the unit by its enum name, and the sun times as
 * epoch milliseconds. The first five forecast days go to the keys lettered a to e, which follow
 * the "forecast_<letter>_<field>" pattern that saveWeather builds at runtime.
 */
package app.watchface.info;

import java.util.List;

import app.watchface.cache.CacheDatabase;

/**
 * Cache keys of the weather values that the "w" tags read, and their writer.
 */
public final class WeatherKeys {

    public static final String TEMP_UNIT = "weather_unit";
    public static final String LOCATION = "weather_location";
    public static final String TEMP_HIGH = "weather_temp_high";
    public static final String TEMP_LOW = "weather_temp_low";
    /** Holds the current temperature, which the wct tag shows. */
    public static final String CURRENT_TEMP = "weather_temp";
    public static final String CONDITION_ICON = "weather_icon";
    /** Holds the current condition text, which the wcct tag shows. */
    public static final String CONDITION_TEXT = "weather_description";
    public static final String HUMIDITY = "weather_humidity";
    /** Epoch milliseconds as decimal text. */
    public static final String SUNRISE = "weather_sunrise";
    /** Epoch milliseconds as decimal text. */
    public static final String SUNSET = "weather_sunset";
    public static final String FORECAST_A_HIGH = "forecast_a_high";
    public static final String FORECAST_A_LOW = "forecast_a_low";
    public static final String FORECAST_A_TEXT = "forecast_a_text";
    public static final String FORECAST_A_ICON = "forecast_a_icon";
    public static final String FORECAST_B_HIGH = "forecast_b_high";
    public static final String FORECAST_B_LOW = "forecast_b_low";
    public static final String FORECAST_B_TEXT = "forecast_b_text";
    public static final String FORECAST_B_ICON = "forecast_b_icon";
    public static final String FORECAST_C_HIGH = "forecast_c_high";
    public static final String FORECAST_C_LOW = "forecast_c_low";
    public static final String FORECAST_C_TEXT = "forecast_c_text";
    public static final String FORECAST_C_ICON = "forecast_c_icon";
    public static final String FORECAST_D_HIGH = "forecast_d_high";
    public static final String FORECAST_D_LOW = "forecast_d_low";
    public static final String FORECAST_D_TEXT = "forecast_d_text";
    public static final String FORECAST_D_ICON = "forecast_d_icon";
    public static final String FORECAST_E_HIGH = "forecast_e_high";
    public static final String FORECAST_E_LOW = "forecast_e_low";
    public static final String FORECAST_E_TEXT = "forecast_e_text";
    public static final String FORECAST_E_ICON = "forecast_e_icon";

    private WeatherKeys() {
    }

    public static void saveWeather(CacheDatabase db, Weather weather) {
        // Stored by enum name, such as "FAHRENHEIT", not by the units word that toString() gives.
        db.saveEntry(TEMP_UNIT, weather.unit.name());
        // A null city, description or icon is stored as a null value, which loadEntry returns as
        // null.
        db.saveEntry(LOCATION, weather.cityName);
        // Doubles are stored as Java text, so 21.0 becomes "21.0" and not "21".
        db.saveEntry(TEMP_HIGH, String.valueOf(weather.maxTemp));
        db.saveEntry(TEMP_LOW, String.valueOf(weather.minTemp));
        db.saveEntry(CURRENT_TEMP, String.valueOf(weather.temp));
        db.saveEntry(CONDITION_ICON, weather.icon);
        db.saveEntry(CONDITION_TEXT, weather.description);
        db.saveEntry(HUMIDITY, String.valueOf(weather.humidity));
        db.saveEntry(SUNRISE, String.valueOf(weather.sunrise.getTime()));
        db.saveEntry(SUNSET, String.valueOf(weather.sunset.getTime()));
        // Day i of the forecast goes to the keys of letter 'a' + i.
        List<Forecast> days = weather.forecast;
        // At most five days are written. With fewer days, the keys for the missing letters keep
        // whatever values they had before.
        for (int i = 0; i < days.size() && i < 5; i++) {
            // Example: i = 2 gives 'c', so the keys are "forecast_c_high" and so on, matching
            // FORECAST_C_HIGH.
            String prefix = "forecast_" + (char) ('a' + i) + "_";
            db.saveEntry(prefix + "high", String.valueOf(days.get(i).maxTemp));
            db.saveEntry(prefix + "low", String.valueOf(days.get(i).minTemp));
            db.saveEntry(prefix + "text", days.get(i).description);
            db.saveEntry(prefix + "icon", days.get(i).icon);
        }
    }
}
