/*
 * Holds one weather report and converts it to and from JSON. toJson() writes the unit by its enum
 * name, the sun times as epoch milliseconds, and the forecast days as an array. parse() reads the
 * same keys back. The number and time keys and the forecast array are required, while the text
 * fields fall back to null. WeatherKeys.saveWeather then copies a parsed report into the cache.
 */
package app.watchface.info;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Current weather and forecast as fetched on the phone and sent to the watch as JSON.
 */
public class Weather {

    /** The temperature unit; toString() gives the weather API's "units" word. */
    public enum TempUnit {
        CELSIUS("metric"),
        FAHRENHEIT("imperial");

        private final String units;

        TempUnit(String units) {
            this.units = units;
        }

        @Override
        public String toString() {
            // JSON stores the unit with name(), not with this word, because parse() reads it back
            // with valueOf().
            return units;
        }
    }

    public TempUnit unit;
    public String cityName;
    public double temp;
    public int humidity;
    public double minTemp;
    public double maxTemp;
    public Date sunrise;
    public Date sunset;
    public String description;
    public String icon;
    public List<Forecast> forecast = new ArrayList<>();

    public static String toJson(Weather weather) throws JSONException {
        JSONArray days = new JSONArray();
        for (Forecast f : weather.forecast) {
            days.put(new JSONObject().put("minTemp", f.minTemp).put("maxTemp", f.maxTemp)
                    .put("description", f.description).put("icon", f.icon));
        }
        return new JSONObject()
                .put("unit", weather.unit.name())
                .put("cityName", weather.cityName)
                .put("temp", weather.temp)
                .put("humidity", weather.humidity)
                .put("minTemp", weather.minTemp)
                .put("maxTemp", weather.maxTemp)
                .put("sunrise", weather.sunrise.getTime())
                .put("sunset", weather.sunset.getTime())
                .put("description", weather.description)
                .put("icon", weather.icon)
                .put("forecast", days)
                .toString();
    }

    public static Weather parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        Weather weather = new Weather();
        weather.unit = TempUnit.valueOf(o.getString("unit"));
        // A missing key gives null, not "", because null is the default passed to optString.
        weather.cityName = o.optString("cityName", null);
        weather.temp = o.getDouble("temp");
        weather.humidity = o.getInt("humidity");
        weather.minTemp = o.getDouble("minTemp");
        weather.maxTemp = o.getDouble("maxTemp");
        weather.sunrise = new Date(o.getLong("sunrise"));
        weather.sunset = new Date(o.getLong("sunset"));
        weather.description = o.optString("description", null);
        weather.icon = o.optString("icon", null);
        // The forecast array is required, although it may be empty.
        JSONArray days = o.getJSONArray("forecast");
        for (int i = 0; i < days.length(); i++) {
            JSONObject d = days.getJSONObject(i);
            Forecast f = new Forecast();
            f.minTemp = d.getDouble("minTemp");
            f.maxTemp = d.getDouble("maxTemp");
            f.description = d.optString("description", null);
            f.icon = d.optString("icon", null);
            // Days are added to the list the field starts with, in the order of the array.
            weather.forecast.add(f);
        }
        return weather;
    }
}
