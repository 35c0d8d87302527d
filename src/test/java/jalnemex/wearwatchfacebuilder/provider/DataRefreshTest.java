package jalnemex.wearwatchfacebuilder.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.watchface.TagRegistry;
import app.watchface.WatchfaceUtils;

import com.google.android.gms.wearable.WearableNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import jalnemex.wearwatchfacebuilder.DataLayerListenerService;
import standin.server.LocalServer;
import standin.server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class DataRefreshTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The JVM's zone is kept here so stopServer can put it back after the UTC override.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startServer() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        WeatherServer.start();
    }

    @After
    public void stopServer() {
        LocalServer.stop();
        TimeZone.setDefault(zone);
    }

    /** The receiver enqueues the job; the test runs it as the job scheduler would. */
    private void refresh(String action) {
        // The receiver runs first, as it would on the alarm, and the service's work then runs
        // synchronously on the test thread instead of waiting for a job scheduler.
        new DataProviderReceiver().onReceive(context, new Intent(action));
        Robolectric.setupService(DataProviderService.class).onHandleWork(new Intent(action));
    }

    private String tag(String code) {
        // The code is wrapped in braces as a tag expression. A null value, as when nothing is
        // cached, stays null instead of becoming "null".
        Object value = TagRegistry.evaluateTag(context, WatchfaceUtils.newCalendar(), "{" + code + "}");
        return value == null ? null : value.toString();
    }

    /** The watch's listener service got the item on the given path. */
    private void assertSentToWatch(int before, String logged) throws InterruptedException {
        // The delivery count is shared across tests, so callers read it before refreshing and wait
        // for exactly one more item.
        assertTrue(WearableNetwork.awaitDelivered(before + 1));
        // The listener service logs under its canonical class name; matching the message proves
        // which kind of item arrived.
        assertTrue(ShadowLog.getLogsForTag(DataLayerListenerService.class.getCanonicalName()).stream().anyMatch(l -> l.msg.equals(logged)));
    }

    @Test
    public void weatherOfTheSetPlaceIsFetchedInFahrenheitCachedAndSentToTheWatch() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_weather_location", "London").putString("pref_weather_unit", "FAHRENHEIT").commit();
        int sent = WearableNetwork.delivered();
        refresh("REFRESH_WEATHER");

        assertEquals("London", tag("wlc"));
        assertEquals("F", tag("wm"));
        assertEquals("55.58", tag("wth"));
        assertEquals("46.76", tag("wtl"));
        assertEquals("07:12", tag("wsunrise24"));
        assertEquals("57.2", tag("wfeh"));
        assertSentToWatch(sent, "Caching weather data...");
    }

    @Test
    public void withoutAPlaceTheLastKnownLocationIsUsedOnceLocationIsGranted() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.9);
        here.setLongitude(151.0);
        here.setTime(System.currentTimeMillis());
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        int sent = WearableNetwork.delivered();
        refresh("REFRESH_WEATHER");
        // Idling lets listeners on the location task, posted to the main looper, run the fetch.
        shadowOf(Looper.getMainLooper()).idle();

        assertSentToWatch(sent, "Caching weather data...");
        assertEquals("Sydney", tag("wlc"));
        assertEquals("27.4", tag("wth"));
    }

    @Test
    public void withoutAPlaceAndWithLocationDeniedNothingIsFetched() {
        int sent = WearableNetwork.delivered();
        refresh("REFRESH_WEATHER");

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Denied: "));
        assertNull(tag("wlc"));
        // The count is unchanged, so nothing was sent to the watch.
        assertEquals(sent, WearableNetwork.delivered());
    }

    @Test
    public void phoneInfoIsCachedAndSentToTheWatch() throws Exception {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-60);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        int sent = WearableNetwork.delivered();
        refresh("REFRESH_MOBILE_INFO");

        assertEquals("42%", tag("pbp"));
        // pwl is the level the app derives from this RSSI.
        assertEquals("4", tag("pwl"));
        assertSentToWatch(sent, "Caching phone data...");
    }

    @Test
    public void twoRepeatingAlarmsRefreshAtTheSetFrequencies() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_weather_frequency", "30").putString("pref_phone_frequency", "5").commit();
        DataProviderReceiver.scheduleRefreshAlarms(context);

        Map<String, Long> intervals = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Every alarm must fire DataProviderReceiver. Keying the map by action and comparing
            // it to Map.of means exactly these two actions were scheduled.
            assertEquals(DataProviderReceiver.class.getName(), intent.getComponent().getClassName());
            intervals.put(intent.getAction(), alarm.interval);
        }
        assertEquals(Map.of("REFRESH_WEATHER", 30 * 60000L, "REFRESH_MOBILE_INFO", 5 * 60000L), intervals);
    }
}
