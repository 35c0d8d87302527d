/*
 * Returns the device, manufacturer and model names that the Android Build class reports.
 */
package app.watchface.data;

import android.os.Build;

/**
 * The device that the watch face runs on.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
