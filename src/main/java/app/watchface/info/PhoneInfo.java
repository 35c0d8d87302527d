/*
 * Holds the phone readings and converts them to and from a flat JSON object. toJson() writes all
 * five fields under their own names, and parse() reads those same names back. A missing or wrongly
 * typed key makes parse() throw JSONException.
 */
package app.watchface.info;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone values read on the phone and sent to the watch as JSON.
 */
public class PhoneInfo {

    /** Percent. */
    public int batteryLevel;
    /** Degrees Celsius. */
    public float batteryTemperature;
    /** Millivolts. */
    public int batteryVoltage;
    public int wifiSignalLevel;
    public boolean wifiConnected;

    public static String toJson(PhoneInfo info) throws JSONException {
        return new JSONObject()
                .put("batteryLevel", info.batteryLevel)
                .put("batteryTemperature", info.batteryTemperature)
                .put("batteryVoltage", info.batteryVoltage)
                .put("wifiSignalLevel", info.wifiSignalLevel)
                .put("wifiConnected", info.wifiConnected)
                .toString();
    }

    public static PhoneInfo parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        PhoneInfo info = new PhoneInfo();
        info.batteryLevel = o.getInt("batteryLevel");
        // The float is stored as a JSON double, so it is cast back to float here.
        info.batteryTemperature = (float) o.getDouble("batteryTemperature");
        info.batteryVoltage = o.getInt("batteryVoltage");
        info.wifiSignalLevel = o.getInt("wifiSignalLevel");
        info.wifiConnected = o.getBoolean("wifiConnected");
        return info;
    }
}
