/*
 * Names the cache keys for phone values and stores a PhoneInfo under them as decimal text.
 */
package app.watchface.info;

import app.watchface.cache.CacheDatabase;

/**
 * Cache keys of the phone values that the "p" tags read, and their writer.
 */
public final class PrefKeys {

    public static final String BATTERY_LEVEL = "phone_battery_level";
    /** Holds the phone's Wi-Fi signal level, which the pwl tag shows. */
    public static final String WIFI_LEVEL = "phone_wifi_level";

    private PrefKeys() {
    }

    /**
     * Only the battery level and Wi-Fi level are cached. The other PhoneInfo fields are not
     * written here.
     */
    public static void savePhoneInfo(CacheDatabase db, PhoneInfo info) {
        db.saveEntry(BATTERY_LEVEL, String.valueOf(info.batteryLevel));
        db.saveEntry(WIFI_LEVEL, String.valueOf(info.wifiSignalLevel));
    }
}
