/*
 * Evaluates single tags through TagRegistry.evaluateTag against a fixed calendar, checks how
 * expandPlaceholders fills text, and tests ExpressionEvaluator on the expanded results. Battery,
 * weather and phone tags read state that the tests first put in place with a sticky broadcast or
 * the cache database.
 */
package app.watchface;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import app.watchface.cache.CacheDatabase;
import app.watchface.info.Forecast;
import app.watchface.info.PhoneInfo;
import app.watchface.info.PrefKeys;
import app.watchface.info.Weather;
import app.watchface.info.WeatherKeys;
import app.watchface.time.WatchCalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TagRegistryTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private WatchCalendar calendar;

    @Before
    public void setUp() {
        // A fixed US locale keeps the expected month names, AM/PM markers and number words in
        // English.
        Locale.setDefault(Locale.US);
        calendar = new WatchCalendar();
        // Thursday 29 February 2024, 23:23:12.345, set the way the renderer sets the time.
        calendar.setTimeInMillis(at(2024, Calendar.FEBRUARY, 29, 23, 23, 12) + 345);
    }

    private static long at(int year, int month, int day, int hour, int minute, int second) {
        return new GregorianCalendar(year, month, day, hour, minute, second).getTimeInMillis();
    }

    private Object tag(String code) {
        // Wraps the bare code in braces, the way tags appear in layer text.
        return TagRegistry.evaluateTag(context, calendar, "{" + code + "}");
    }

    private float degrees(String code) {
        return ((Number) tag(code)).floatValue();
    }

    @Test
    public void dateTags() {
        assertEquals(29, tag("dd"));
        // The 60th day of the year: 31 days of January plus 29 of February.
        assertEquals(60, tag("ddy"));
        // ddw, ddww and ddw2 use the pattern letter 'c', which Android's SimpleDateFormat reads
        // and the host JVM's (that Robolectric runs on) rejects, so they are left out here.
        assertEquals(4, tag("ddw0"));
        assertEquals(29, tag("ddim"));
        assertEquals("02", tag("dnn"));
        assertEquals("February", tag("dnnnn"));
        assertEquals("24", tag("dy"));
    }

    @Test
    public void timeTags() {
        // 23 h is 11 on the 12-hour tag and stays 23 on the 24-hour tag.
        assertEquals(11, tag("dh"));
        assertEquals(23, tag("dh24"));
        assertEquals("2", tag("dh23tt"));
        assertEquals("23", tag("dmz"));
        // dss gives only the 345 ms part, while dsps gives 12 s and 345 ms as 12345 ms; both are
        // longs.
        assertEquals(345L, tag("dss"));
        assertEquals(12345L, tag("dsps"));
        assertEquals("PM", tag("da"));
        // The words follow the hour: eleven on the 12-hour clock, twenty-three on the 24-hour
        // clock, and the minute 23 as a whole, as its tens and as its ones.
        assertEquals("eleven", tag("dht"));
        assertEquals("twenty-three", tag("dh24t"));
        assertEquals("twenty-three", tag("dmat"));
        assertEquals("twenty", tag("dmtt"));
        assertEquals("three", tag("dmot"));

        calendar.setTimeInMillis(at(2024, Calendar.MARCH, 1, 0, 5, 0));
        // At 00:05 the 12-hour tag gives 12, dh11 gives 0, and whole seconds give 0 ms.
        assertEquals(12, tag("dh"));
        assertEquals(0, tag("dh11"));
        assertEquals(0L, tag("dss"));
        assertEquals("twelve", tag("dht"));

        calendar.setTimeInMillis(at(2024, Calendar.MARCH, 1, 2, 35, 0));
        assertEquals("thirty-five", tag("dmat"));
        calendar.setTimeInMillis(at(2024, Calendar.MARCH, 1, 2, 50, 0));
        assertEquals("fifty", tag("dmat"));
    }

    @Test
    public void rotationTags() {
        // The hour hand at 23:23 is 11*30 + 23/2 = 341.5 degrees; the 0 variant ignores minutes
        // and gives 330.
        assertEquals(341.5f, degrees("drh"), 0.01f);
        assertEquals(330f, degrees("drh0"), 0.01f);
        // On a 24-hour dial: 23*15 + 23/4 = 345 + 5.75 = 350.75.
        assertEquals(350.75f, degrees("drmh24"), 0.01f);
        // Minute hand: 23*6 = 138, plus 12 s as 12/10 = 1.2 degrees gives 139.2.
        assertEquals(138f, degrees("drm0"), 0.01f);
        assertEquals(139.2f, degrees("drm"), 0.01f);
        assertEquals(72f, degrees("drs"), 0.01f);
        // Seconds hand: 12*6 = 72, and with the 345 ms, 12.345*6 = 74.07.
        assertEquals(74.07f, degrees("drms"), 0.01f);
    }

    @Test
    public void batteryTags() {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 25).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Level 25 of scale 50 is 50%; the temperature extra is in tenths, so 250 is 25 degrees
        // Celsius.
        assertEquals("50%", tag("blp"));
        assertEquals("25\u00b0C", tag("btc"));
        // 25 degrees Celsius is 25*9/5 + 32 = 77 in Fahrenheit.
        assertEquals(77, tag("btin"));
        assertEquals("Charging", tag("bs"));
        // 50% of a full 360 degree turn is 180.
        assertEquals(180, tag("br"));
    }

    @Test
    public void weatherAndPhoneTagsReadWhatTheWatchCached() throws Exception {
        Weather weather = new Weather();
        weather.unit = Weather.TempUnit.CELSIUS;
        weather.cityName = "Lisbon";
        weather.temp = 18.5;
        weather.humidity = 70;
        weather.maxTemp = 21;
        weather.description = "clear sky";
        weather.sunrise = new java.util.Date(at(2024, Calendar.FEBRUARY, 29, 7, 5, 0));
        weather.sunset = new java.util.Date(at(2024, Calendar.FEBRUARY, 29, 18, 40, 0));
        for (int i = 0; i < 2; i++) {
            Forecast day = new Forecast();
            day.maxTemp = 20 + i;
            day.description = "day " + i;
            weather.forecast.add(day);
        }
        PhoneInfo phone = new PhoneInfo();
        phone.batteryLevel = 64;
        phone.wifiSignalLevel = 3;

        // What the phone sends is parsed and cached on the watch.
        CacheDatabase db = new CacheDatabase(context);
        // The data goes through toJson and parse before it is saved, the same path it takes from
        // the phone to the watch cache.
        WeatherKeys.saveWeather(db, Weather.parse(Weather.toJson(weather)));
        PrefKeys.savePhoneInfo(db, PhoneInfo.parse(PhoneInfo.toJson(phone)));
        db.close();

        assertEquals("metric", Weather.TempUnit.CELSIUS.toString());
        assertEquals("C", tag("wm"));
        assertEquals("Lisbon", tag("wlc"));
        assertEquals("21.0", tag("wth"));
        assertEquals("18.5", tag("wct"));
        assertEquals("clear sky", tag("wcct"));
        assertEquals("70%", tag("wchp"));
        assertEquals("07:05 AM", tag("wsunrise"));
        assertEquals("18:40", tag("wsunset24"));
        // A sunset at 18:40 gives 6 on the 12-hour clock.
        assertEquals(6, tag("wsunseth"));
        // The forecast tags here read entry 1, whose maxTemp is 20 + 1 = 21 and whose description
        // is day 1.
        assertEquals("21.0", tag("wfbh"));
        assertEquals("day 1", tag("wfbct"));
        // Only two forecast entries are cached, so this tag finds nothing and returns null.
        assertEquals(null, tag("wfcct"));
        assertEquals("64%", tag("pbp"));
        assertEquals("3", tag("pwl"));
    }

    @Test
    public void weatherTagsBeforeAnyWeatherIsCached() {
        assertEquals(null, tag("wsunrise"));
        assertEquals(null, tag("wsunseth24"));
        // With nothing cached, the sun tags give null and the unit tag gives F.
        assertEquals("F", tag("wm"));
    }

    @Test
    public void deviceTags() {
        assertEquals(Build.DEVICE, tag("zdevice"));
        assertEquals(Build.MANUFACTURER, tag("zmanu"));
        assertEquals(Build.MODEL, tag("zmodel"));
    }

    @Test
    public void expandPlaceholdersFillsKnownTagsAndBlanksOthers() {
        // Known tags are filled, the unknown {nope} becomes empty, and {x-y} is kept as written;
        // null text expands to an empty string.
        assertEquals("29/2 {x-y} 23", TagRegistry.expandPlaceholders(context, calendar, "{dd}/{dn} {x-y}{nope} {dmz}"));
        assertEquals("", TagRegistry.expandPlaceholders(context, calendar, null));
    }

    @Test
    public void expressionsOverExpandedTags() {
        String expanded = TagRegistry.expandPlaceholders(context, calendar, "{dh}*30+{dm}/2");
        assertEquals("11*30+23/2", expanded);
        // The expanded text 11*30+23/2 gives 341.5, the same value as the drh tag.
        assertEquals(341.5, ExpressionEvaluator.evaluate(expanded), 1e-9);
        assertEquals(-4.0, ExpressionEvaluator.evaluate("-(1 + 3) * 2 / 2"), 1e-9);
        // Comparisons and logic give 1.0 for true and 0.0 for false, so they can mix with
        // arithmetic.
        assertEquals(1.0, ExpressionEvaluator.evaluate("11 >= 10 && !(2 == 3) || false"), 1e-9);
        assertEquals(0.0, ExpressionEvaluator.evaluate("1 < 0"), 1e-9);
        assertEquals(8e-5, ExpressionEvaluator.evaluate("4.0E-5*2"), 1e-12);
        assertEquals(true, ValueConverter.isBooleanText("11>10"));
        assertEquals(false, ValueConverter.isBooleanText("-5"));
        assertEquals(true, ExpressionEvaluator.isWholeNumber("6/2"));
        assertEquals(false, ExpressionEvaluator.isWholeNumber("5/2"));
        assertEquals("3", ExpressionEvaluator.format(3.0));
        // Each of these malformed inputs must throw IllegalArgumentException; an input that is
        // accepted fails the test.
        for (String bad : new String[] {"text", "", "1+", "(2", "2)", "1..2", "3 4"}) {
            try {
                ExpressionEvaluator.evaluate(bad);
                throw new AssertionError("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }
}
