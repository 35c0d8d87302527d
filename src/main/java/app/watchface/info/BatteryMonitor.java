/*
 * Keeps the latest battery level, temperature, voltage and charging state in one shared instance
 * per application context. init() registers the instance as a receiver for battery broadcasts and
 * fills it from the sticky broadcast. onReceive() then updates the fields each time the battery
 * changes, and the getters read those fields, converting units where needed. Before init() has
 * run, getInstance() and getStatus() return null.
 */
package app.watchface.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Follows the battery through ACTION_BATTERY_CHANGED. init registers once per application and
 * reads the sticky broadcast, so later calls cost nothing.
 */
public class BatteryMonitor extends BroadcastReceiver {

    /**
     * The shared instance. It is replaced only when init() gets a different application context.
     */
    private static BatteryMonitor instance;

    private final Context context;
    private int level;
    private int temperatureTenths;
    private int voltage;
    private boolean charging;

    private BatteryMonitor(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // Calling again with the same application returns early, so the receiver is not registered
        // twice.
        if (instance != null && instance.context == app) return;
        BatteryMonitor monitor = new BatteryMonitor(app);
        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last broadcast, or
        // null if there has been none.
        Intent sticky = app.registerReceiver(monitor, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Filling the values now means the getters have real readings before the next broadcast
        // arrives.
        if (sticky != null) monitor.onReceive(app, sticky);
        instance = monitor;
    }

    public static BatteryMonitor getInstance() {
        return instance;
    }

    public static BatteryMonitor getStatus() {
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Converts the level to a percent of the scale. Example: level 45 of scale 50 gives 90. A
        // scale of 0 or less gives 0, which avoids dividing by zero.
        level = scale > 0 ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale : 0;
        // The broadcast gives tenths of a degree Celsius, such as 253 for 25.3 degrees.
        temperatureTenths = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // A full battery counts as charging.
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /** Percent. */
    public int getLevel() {
        return level;
    }

    /** Degrees Celsius. */
    public float getTemperature() {
        return temperatureTenths / 10f;
    }

    /** Millivolts. */
    public int getVoltage() {
        return voltage;
    }

    public int getTempC() {
        // Example: 253 tenths gives 25.3, which rounds to 25.
        return Math.round(temperatureTenths / 10f);
    }

    public int getTempF() {
        // Converts tenths of a degree Celsius to Fahrenheit as t*9/50 + 32. Example: 253 gives
        // 45.54 + 32 = 77.54, which rounds to 78.
        return Math.round(temperatureTenths * 9 / 50f + 32);
    }

    public boolean isCharging() {
        return charging;
    }
}
