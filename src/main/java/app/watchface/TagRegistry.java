/*
 * Maps short tag names to functions that produce display values for a watch face: date and time
 * fields, battery readings, cached weather and preference entries, and device details. The static
 * initializer fills the shared map once, through registerTag, when the class loads. Each entry
 * gets a sequential id and holds a creator. evaluateTag resolves one braced tag, and
 * expandPlaceholders fills every "{name}" inside a longer string. Both open a CacheDatabase for
 * each lookup and hand it, with the Context and a WatchCalendar, to resolveTag, which initializes
 * BatteryMonitor and runs the matching creator. An unknown name is logged and yields null, which
 * expandPlaceholders turns into empty text.
 */
package app.watchface;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import app.watchface.cache.CacheDatabase;
import app.watchface.info.BatteryMonitor;
import app.watchface.data.DeviceInfo;
import app.watchface.info.PrefKeys;
import app.watchface.info.Weather;
import app.watchface.info.WeatherKeys;
import app.watchface.time.WatchCalendar;
import app.watchface.time.convert.TimeConverter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static and the class is never instantiated here; the registry is built once, in
 * the static block at the end, before any public method can read it.
 */
public class TagRegistry {
  private static final String logTag = TagRegistry.class.getName();
  /**
   * Keys are bare tag names without braces, such as "dd". The map is filled only through
   * registerTag, where putting an existing name replaces the earlier slot.
   */
  public static Map<String, ComplicationSlot> tagRegistry = new HashMap<>();
  /**
   * Takes a name already stripped of braces. BatteryMonitor.init runs on every call before the
   * lookup, so it also runs for non-battery tags and unknown names. The creator's result is
   * returned as is and may itself be null, as the weather tags show. A missing name logs at debug
   * level and returns null.
   */
  private static Object resolveTag(Context context, CacheDatabase db, WatchCalendar calendar, String tag) {
    BatteryMonitor.init(context);
    ComplicationSlot slot = tagRegistry.get(tag);
    if (slot != null) {
      return slot.creator.create(context, db, calendar);
    } else {
      Log.d(logTag, "Tag [" + tag + "] not found.");
      return null;
    }
  }

  /**
   * Expects the full braced form, such as "{dm}". A malformed tag returns null without touching
   * the database. A null tag is not checked, and the call to startsWith on it throws. The result
   * type depends on the tag: some give Integer, String, Double or Float, and cached entries give
   * whatever loadEntry returns.
   */
  public static Object evaluateTag(Context context, WatchCalendar calendar,  String tag) {
    if(isInvalidTag(tag)) return null;
    Object value = null;

    // This is safe because isInvalidTag has already required a leading "{" and a trailing "}", so
    // the tag has at least two characters; "{dm}" becomes "dm", and "{}" becomes "", which no tag
    // matches.
    String newTag = tag.substring(1, tag.length() - 1);
    // Each evaluation opens its own database and closes it once the creator has returned or thrown.
    CacheDatabase db = new CacheDatabase(context);
    try {
      value = resolveTag(context, db, calendar, newTag);
    } finally {
      db.close();
    }

    return value;
  }

  /**
   * Each battery creator reads BatteryMonitor.getStatus() at call time; resolveTag has already
   * called BatteryMonitor.init with the same context.
   */
  private static void registerBatteryTags() {
    registerTag("blp", ResourceIds.tag_blp, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // "%d%%" prints the level followed by a literal percent sign, so a level of 85 gives
        // "85%". The digits follow the default locale through formatNumber.
        return formatNumber("%d%%", BatteryMonitor.getStatus().getLevel());
      }
    });
    registerTag("bln", ResourceIds.tag_bln, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return BatteryMonitor.getStatus().getLevel();
      }
    });
    registerTag("btc", ResourceIds.tag_btc, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // The escape is the degree sign, so a reading of 31 gives "31°C". The Fahrenheit tag below
        // works the same way with getTempF.
        return formatNumber("%d\u00b0C", BatteryMonitor.getStatus().getTempC());
      }
    });
    registerTag("bti", ResourceIds.tag_bti, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return formatNumber("%d\u00b0F", BatteryMonitor.getStatus().getTempF());
      }
    });
    registerTag("btcn", ResourceIds.tag_btcn, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return BatteryMonitor.getStatus().getTempC();
      }
    });
    registerTag("btin", ResourceIds.tag_btin, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return BatteryMonitor.getStatus().getTempF();
      }
    });
    registerTag("bs", ResourceIds.tag_bs, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // This is fixed English text that does not change with the locale, unlike the day and
        // month names, which formatDate takes from the default locale.
        return BatteryMonitor.getStatus().isCharging() ? "Charging" : "Not Charging";
      }
    });
    registerTag("br", ResourceIds.tag_br, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Scales the level by 3.6 and rounds to an int, so 50 gives 180, 85 gives 306 and 100
        // gives 360.
        return Math.round(3.6f * BatteryMonitor.getStatus().getLevel());
      }
    });
  }

  // A tag is valid only when wrapped in exactly one pair of braces
  public static boolean isInvalidTag(String tag) {
    // Returns true when the tag is invalid. For example, "{dd}" gives false, while "dd", "{dd" and
    // "{{dd}}" give true, the last because its inner text "{dd}" still holds braces. "{}" counts
    // as valid.
    if(tag.startsWith("{") && tag.endsWith("}")) {
      String _tag = tag.substring(1, tag.length() - 1);
      return _tag.contains("{") || _tag.contains("}");
    } else {
      return true;
    }
  }

  /**
   * The id is read before the put, so the first registered tag gets 1. While every name is
   * distinct, the ids count up by one in registration order, which the static block fixes.
   */
  private static void registerTag(String name, int resId, Creator creator) {
    int nextId = tagRegistry.size() + 1;

    tagRegistry.put(name, new ComplicationSlot(nextId, name, resId, creator));
  }

  /**
   * These creators read fields of the WatchCalendar passed in. The text forms use formatDate,
   * which uses the default locale, while the numeric forms return plain ints.
   */
  private static void registerDateTags() {
    registerTag("dd", ResourceIds.tag_dd, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return calendar.get(Calendar.DATE);
      }
    });
    registerTag("ddz", ResourceIds.tag_ddz, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Pads the day of month to two digits, so the 5th gives "05" here and 5 from the unpadded
        // tag above.
        return formatNumber("%02d", calendar.get(Calendar.DATE));
      }
    });
    registerTag("ddy", ResourceIds.tag_ddy, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return calendar.get(Calendar.DAY_OF_YEAR);
      }
    });
    registerTag("ddw2", ResourceIds.tag_ddw2, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // This is a stand-alone day-of-week pattern passed to SimpleDateFormat, so the output is
        // formatted text in the default locale, unlike the plain ints of the two numeric weekday
        // tags below.
        return formatDate("c", calendar);
      }
    });
    registerTag("ddw", ResourceIds.tag_ddw, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Cuts the full stand-alone weekday name down to its first three characters instead of
        // using a locale abbreviation, so "Wednesday" gives "Wed".
        return formatDate("cccc", calendar).substring(0, 3);
      }
    });
    registerTag("ddww", ResourceIds.tag_ddww, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return formatDate("cccc", calendar);
      }
    });
    registerTag("ddw0", ResourceIds.tag_ddw0, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Subtracting 1 gives 0 to
        // 6 with Sunday as 0, while the next tag keeps 1 to 7.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
      }
    });
    registerTag("ddw1", ResourceIds.tag_ddw1, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return calendar.get(Calendar.DAY_OF_WEEK);
      }
    });
    registerTag("ddim", ResourceIds.tag_ddim, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Gives the length of the calendar's current month, for example 29 for February in a leap
        // year and 30 for April.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
      }
    });
    registerTag("dn", ResourceIds.tag_dn, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Calendar.MONTH is zero-based, so the +1 makes January 1 and December 12. The padded form
        // gives "01" through "12".
        return calendar.get(Calendar.MONTH) + 1;
      }
    });
    registerTag("dnn", ResourceIds.tag_dnn, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return formatNumber("%02d", calendar.get(Calendar.MONTH) + 1);
      }
    });
    registerTag("dnnn", ResourceIds.tag_dnnn, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // "MMM" gives the abbreviated month name and "MMMM", below, the full name, both in the
        // default locale.
        return formatDate("MMM", calendar);
      }
    });
    registerTag("dnnnn", ResourceIds.tag_dnnnn, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return formatDate("MMMM", calendar);
      }
    });
    registerTag("dy", ResourceIds.tag_dy, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // "yy" keeps the last two digits of the year and "yyyy", below, the full four-digit year.
        return formatDate("yy", calendar);
      }
    });
    registerTag("dyy", ResourceIds.tag_dyy, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return formatDate("yyyy", calendar);
      }
    });
    registerTag("dwm", ResourceIds.tag_dwm, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // "W" is the week of the month here and "w", below, the week of the year. Both follow the
        // first-day-of-week rules of the formatter's own default-locale calendar, because
        // formatDateIn passes only the millisecond time.
        return formatDate("W", calendar);
      }
    });
    registerTag("dw", ResourceIds.tag_dw, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return formatDate("w", calendar);
      }
    });
  }

  /**
   * These return DeviceInfo values directly and ignore the database and the calendar.
   */
  private static void registerDeviceTags() {
    registerTag("zdevice", ResourceIds.tag_zdevice, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return DeviceInfo.getDevice();
      }
    });
    registerTag("zmanu", ResourceIds.tag_zmanu, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return DeviceInfo.getManufacturer();
      }
    });
    registerTag("zmodel", ResourceIds.tag_zmodel, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return DeviceInfo.getModel();
      }
    });
  }

  private static void registerPrefTags() {
    registerTag("pbp", ResourceIds.tag_pbp, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Appends a literal percent sign to the cached text. If loadEntry returns null, "%s"
        // prints it as the word null, giving "null%".
        return String.format("%s%%", db.loadEntry(PrefKeys.BATTERY_LEVEL));
      }
    });
    registerTag("pbn", ResourceIds.tag_pbn, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(PrefKeys.BATTERY_LEVEL);
      }
    });
    registerTag("pwl", ResourceIds.tag_pwl, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(PrefKeys.WIFI_LEVEL);
      }
    });
  }

  /**
   * Hour tags come in sets: plain ints, zero-padded strings, single digits of the padded string,
   * and words picked from the tag_dht_value and tag_dht_value_ten string arrays.
   */
  private static void registerTimeTags() {
    registerTag("dh", ResourceIds.tag_dh, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // toTwelveHour changes only a 0 from hourOf12 into 12, so this tag shows 12 where the tag
        // below shows the raw hourOf12 value.
        return toTwelveHour(calendar.hourOf12);
      }
    });
    registerTag("dh11", ResourceIds.tag_dh11, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return calendar.hourOf12;
      }
    });
    registerTag("dh24", ResourceIds.tag_dh24, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Calendar.HOUR_OF_DAY runs from 0 to 23. toTwentyFourHour turns midnight into 24, so this
        // tag gives 1 to 24, while the tag below keeps the raw 0 to 23.
        return toTwentyFourHour(calendar.get(Calendar.HOUR_OF_DAY));
      }
    });
    registerTag("dh23", ResourceIds.tag_dh23, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY);
      }
    });
    registerTag("dht", ResourceIds.tag_dht, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // The index is the 12-hour value after the 0-to-12 mapping, so 3 o'clock reads arr[3] and
        // midnight reads arr[12].
        int hourOfTwelve = toTwelveHour(calendar.hourOf12);
        String[] arr = context.getResources().getStringArray(ArrayIds.tag_dht_value);

        // The length check guards against a resource array too short for the index. In that case
        // the tag gives "" and does not throw.
        if (arr.length > hourOfTwelve) {
          return arr[hourOfTwelve];
        } else {
          return "";
        }
      }
    });
    registerTag("dh24t", ResourceIds.tag_dh24t, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // twenty four hour
        int result24H = toTwentyFourHour(calendar.get(Calendar.HOUR_OF_DAY));
        Resources r = context.getResources();
        String[] arr = r.getStringArray(ArrayIds.tag_dht_value);
        String[] arrTen = r.getStringArray(ArrayIds.tag_dht_value_ten);

        // Values up to 20 index arr directly, so 20 needs at least 21 entries. Values of 21 to 24
        // are all in the twenties, so they always use arrTen[2] with arr[value - 20]. For example,
        // 22 joins arrTen[2] and arr[2], and midnight, which is 24, joins arrTen[2] and arr[4].
        if (result24H <= 20
            && arr.length > result24H) {
          return arr[result24H];
        } else if (result24H > 20
            && arrTen.length > 2
            && arr.length > (result24H - 20)) {
          // Joins the two words through the tag_dh24t_format string resource, which decides their
          // order and any separator between them.
          return r.getString(ResourceIds.tag_dh24t_format, arrTen[2], arr[result24H - 20]);
        }
        return "";
      }
    });
    registerTag("dhz", ResourceIds.tag_dhz, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Pads the 12-hour value, so 3 o'clock gives "03" and midnight gives "12".
        return formatNumber("%02d", toTwelveHour(calendar.hourOf12));
      }
    });
    registerTag("dh11z", ResourceIds.tag_dh11z, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return formatNumber("%02d", calendar.hourOf12);
      }
    });
    registerTag("dh24z", ResourceIds.tag_dh24z, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return formatNumber("%02d", toTwentyFourHour(calendar.get(Calendar.HOUR_OF_DAY)));
      }
    });
    registerTag("dh23z", ResourceIds.tag_dh23z, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return formatNumber("%02d", calendar.get(Calendar.HOUR_OF_DAY));
      }
    });
    registerTag("dhtt", ResourceIds.tag_dhtt, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Takes the first character of the padded hour, so 9 gives "09" and then "0". The next tag
        // takes the second character, "9". Both rely on "%02d" producing at least two characters.
        String hourOfTwelve = formatNumber("%02d", toTwelveHour(calendar.hourOf12));
        return hourOfTwelve.substring(0, 1);
      }
    });
    registerTag("dhto", ResourceIds.tag_dhto, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        String hourOfTwelve = formatNumber("%02d", toTwelveHour(calendar.hourOf12));
        return hourOfTwelve.substring(1, 2);
      }
    });
    registerTag("dh11tt", ResourceIds.tag_dh11tt, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // This is the same tens and ones split applied to the raw hourOf12 value, so a 0 gives "0"
        // and "0" instead of "1" and "2".
        String hourOfTwelve = formatNumber("%02d", calendar.hourOf12);
        return hourOfTwelve.substring(0, 1);
      }
    });
    registerTag("dh11to", ResourceIds.tag_dh11to, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        String hourOfTwelve = formatNumber("%02d", calendar.hourOf12);
        return hourOfTwelve.substring(1, 2);
      }
    });
    registerTag("dh24tt", ResourceIds.tag_dh24tt, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Splits the 1-to-24 hour, so midnight, which is 24, gives "2" and then "4", and 7 gives
        // "0" and "7".
        String hour = formatNumber("%02d", toTwentyFourHour(calendar.get(Calendar.HOUR_OF_DAY)));
        return hour.substring(0, 1);
      }
    });
    registerTag("dh24to", ResourceIds.tag_dh24to, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        String hour = formatNumber("%02d", toTwentyFourHour(calendar.get(Calendar.HOUR_OF_DAY)));
        return hour.substring(1, 2);
      }
    });
    registerTag("dh23tt", ResourceIds.tag_dh23tt, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Splits the raw 0-to-23 hour, so midnight gives "0" and "0".
        String hour = formatNumber("%02d", calendar.get(Calendar.HOUR_OF_DAY));
        return hour.substring(0, 1);
      }
    });
    registerTag("dh23to", ResourceIds.tag_dh23to, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        String hour = formatNumber("%02d", calendar.get(Calendar.HOUR_OF_DAY));
        return hour.substring(1, 2);
      }
    });
    // Calendar.MINUTE runs from 0 to 59. The padded form gives "07" for 7, and the digit tags
    // split that string into "0" and "7".
    registerTag("dm", ResourceIds.tag_dm, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return calendar.get(Calendar.MINUTE);
      }
    });
    registerTag("dmz", ResourceIds.tag_dmz, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return formatNumber("%02d", calendar.get(Calendar.MINUTE));
      }
    });
    registerTag("dmt", ResourceIds.tag_dmt, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        String minute = formatNumber("%02d", calendar.get(Calendar.MINUTE));
        return minute.substring(0, 1);
      }
    });
    registerTag("dmo", ResourceIds.tag_dmo, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        String minute = formatNumber("%02d", calendar.get(Calendar.MINUTE));
        return minute.substring(1, 2);
      }
    });
    registerTag("dmat", ResourceIds.tag_dmat, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Worked cases for the rules below: minute 7 gives arr[7], 20 gives arr[20], 30 gives
        // arrTen[3] alone, and 45 joins arrTen[4] with arr[5].
        int minute = calendar.get(Calendar.MINUTE);
        Resources r = context.getResources();
        String[] arr = r.getStringArray(ArrayIds.tag_dht_value);
        String[] arrTen = r.getStringArray(ArrayIds.tag_dht_value_ten);
        // Up to 20, the minute indexes arr directly. Above 20, the tens word (arrTen[minute / 10])
        // is joined with the ones word (arr[minute % 10]); a whole ten gives the tens word alone.
        // Any index past the end of an array gives "".
        if (minute <= 20 && arr.length > minute) {
          return arr[minute];
        } else if (minute > 20 && arrTen.length > minute / 10 && arr.length > minute % 10) {
          if (minute % 10 == 0) return arrTen[minute / 10];
          // This uses tag_dmat_format, a separate resource from the hour tag's format, so minute
          // phrases can join their words differently from hour phrases.
          return r.getString(ResourceIds.tag_dmat_format, arrTen[minute / 10], arr[minute % 10]);
        }
        return "";
      }
    });
    registerTag("dmtt", ResourceIds.tag_dmtt, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Integer division gives the tens digit, so minute 45 reads arrTen[4], and minutes 0 to 9
        // all read arrTen[0].
        int tens = calendar.get(Calendar.MINUTE) / 10;
        String[] arrTen = context.getResources().getStringArray(ArrayIds.tag_dht_value_ten);

        if (arrTen.length > tens) {
          return arrTen[tens];
        }
        return "";
      }
    });
    registerTag("dmot", ResourceIds.tag_dmot, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // The remainder gives the ones digit, so minute 45 reads arr[5], and minutes 30 and 40
        // both read arr[0].
        int ones = calendar.get(Calendar.MINUTE) % 10;
        String[] arr = context.getResources().getStringArray(ArrayIds.tag_dht_value);

        if (arr.length > ones) {
          return arr[ones];
        }
        return "";
      }
    });
    registerTag("ds", ResourceIds.tag_ds, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return calendar.get(Calendar.SECOND);
      }
    });
    registerTag("dsz", ResourceIds.tag_dsz, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return formatNumber("%02d", calendar.get(Calendar.SECOND));
      }
    });
    registerTag("dss", ResourceIds.tag_dss, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return calendar.millisOfSecond;
      }
    });
    registerTag("dssz", ResourceIds.tag_dssz, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // The cast is needed because formatNumber takes an int. "%03d" pads to three digits, so 7
        // ms gives "007" and 250 gives "250".
        return formatNumber("%03d", (int) calendar.millisOfSecond);
      }
    });
    registerTag("dsps", ResourceIds.tag_dsps, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Milliseconds elapsed in the current minute: 42 seconds and 350 ms give 42000 + 350 =
        // 42350.
        int secondMillis = calendar.get(Calendar.SECOND) * 1000;

        return secondMillis + calendar.millisOfSecond;
      }
    });
    registerTag("da", ResourceIds.tag_da, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // The US locale fixes the marker as "AM" or "PM" whatever the device language is, unlike
        // the other date text, which uses the default locale.
        return formatDateIn("a", calendar, Locale.US);
      }
    });
    registerTag("dz", ResourceIds.tag_dz, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // "zzz" gives the short time zone name and "zzzz", below, the long name. Both follow the
        // formatter's default zone, not a zone on the WatchCalendar.
        return formatDate("zzz", calendar);
      }
    });
    registerTag("dzz", ResourceIds.tag_dzz, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return formatDate("zzzz", calendar);
      }
    });
    registerTag("dtp", ResourceIds.tag_dtp, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Counts the current hour as already complete, so hour 0 gives 1/24, hour 11 gives 12/24 =
        // 0.5, and hour 23 gives 1.0. The value never reaches 0.
        float hoursOfDay = (calendar.get(Calendar.HOUR_OF_DAY) + 1f) / 24f;
        // Rounds to two decimals and returns a double, so 1/24 ≈ 0.0417 becomes 0.04.
        return Math.round(hoursOfDay * 100.0) / 100.0;
      }
    });
    registerTag("drh", ResourceIds.tag_drh, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // The sums in these tags also add calendar.millisOfSecond directly, so they are in
        // milliseconds. Dividing by 3,600,000, the milliseconds in an hour, gives fractional hours
        // before toHours; for example, 3:30 gives 3.5. The next two tags add seconds, then seconds
        // and milliseconds, for a smoother value.
        return TimeConverter.toHours((TimeConverter.fromHours(calendar.hourOf12) + TimeConverter.fromMinutes(calendar.get(Calendar.MINUTE))) / 3600000f);
      }
    });
    registerTag("drsh", ResourceIds.tag_drsh, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return TimeConverter.toHours((TimeConverter.fromHours(calendar.hourOf12) + TimeConverter.fromMinutes(calendar.get(Calendar.MINUTE)) + TimeConverter.fromSeconds(calendar.get(Calendar.SECOND))) / 3600000f);
      }
    });
    registerTag("drmh", ResourceIds.tag_drmh, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return TimeConverter.toHours((TimeConverter.fromHours(calendar.hourOf12) + TimeConverter.fromMinutes(calendar.get(Calendar.MINUTE)) + TimeConverter.fromSeconds(calendar.get(Calendar.SECOND)) + calendar.millisOfSecond) / 3600000f);
      }
    });
    registerTag("drmh24", ResourceIds.tag_drmh24, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Unlike its neighbours, this returns the raw float without toHours. It uses the 24-hour
        // clock and minutes only, turning fractional hours into degrees of a full turn per day:
        // 18:00 gives 18/24 × 360 = 270, and 6:30 gives 97.5.
        return ((TimeConverter.fromHours(calendar.get(Calendar.HOUR_OF_DAY)) + TimeConverter.fromMinutes(calendar.get(Calendar.MINUTE))) / 3600000f) / 24f * 360f;
      }
    });
    registerTag("drh24", ResourceIds.tag_drh24, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Only whole 24-hour hours go in, 0 to 23, with no minutes and no midnight-to-24 mapping.
        // The tag below does the same with raw hourOf12.
        return TimeConverter.toHours((TimeConverter.fromHours(calendar.get(Calendar.HOUR_OF_DAY))) / 3600000f);
      }
    });
    registerTag("drh0", ResourceIds.tag_drh0, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return TimeConverter.toHours(TimeConverter.fromHours(calendar.hourOf12) / 3600000f);
      }
    });
    registerTag("drm0", ResourceIds.tag_drm0, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Dividing by 60,000, the milliseconds in a minute, gives minutes. This tag passes whole
        // minutes, the next adds seconds so that 12 min 30 s gives 12.5, and the one after also
        // adds milliseconds.
        return TimeConverter.toMinutes(TimeConverter.fromMinutes(calendar.get(Calendar.MINUTE)) / 60000f);
      }
    });
    registerTag("drm", ResourceIds.tag_drm, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return TimeConverter.toMinutes((TimeConverter.fromMinutes(calendar.get(Calendar.MINUTE)) + TimeConverter.fromSeconds(calendar.get(Calendar.SECOND))) / 60000f);
      }
    });
    registerTag("drmm", ResourceIds.tag_drmm, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return TimeConverter.toMinutes((TimeConverter.fromMinutes(calendar.get(Calendar.MINUTE)) + TimeConverter.fromSeconds(calendar.get(Calendar.SECOND)) + calendar.millisOfSecond) / 60000f);
      }
    });
    registerTag("drs", ResourceIds.tag_drs, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return TimeConverter.toSeconds(TimeConverter.fromSeconds(calendar.get(Calendar.SECOND)) / 1000f);
      }
    });
    registerTag("drms", ResourceIds.tag_drms, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return TimeConverter.fromCalendar(calendar);
      }
    });
  }

  /**
   * Weather tags read strings cached in the database under WeatherKeys. None of them use the
   * calendar argument, and a missing entry passes through as whatever loadEntry returns.
   */
  private static void registerWeatherTags() {
    registerTag("wm", ResourceIds.tag_wm, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Gives "C" only when the cached unit text equals the CELSIUS constant's name exactly. Any
        // other text, and a null entry, for which equals returns false, gives "F".
        return Weather.TempUnit.CELSIUS.name().equals(db.loadEntry(WeatherKeys.TEMP_UNIT)) ? "C" : "F";
      }
    });
    registerTag("wlc", ResourceIds.tag_wlc, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Cached values such as location, temperatures, condition text, icon and humidity are
        // returned without parsing or formatting.
        return db.loadEntry(WeatherKeys.LOCATION);
      }
    });
    registerTag("wth", ResourceIds.tag_wth, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.TEMP_HIGH);
      }
    });
    registerTag("wtl", ResourceIds.tag_wtl, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.TEMP_LOW);
      }
    });
    registerTag("wct", ResourceIds.tag_wct, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.CURRENT_TEMP);
      }
    });
    registerTag("wcci", ResourceIds.tag_wcci, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.CONDITION_ICON);
      }
    });
    registerTag("wcct", ResourceIds.tag_wcct, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.CONDITION_TEXT);
      }
    });
    registerTag("wchn", ResourceIds.tag_wchn, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.HUMIDITY);
      }
    });
    registerTag("wchp", ResourceIds.tag_wchp, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Appends a percent sign to the cached humidity text, as the cached battery tag does, so a
        // null entry prints as "null%".
        return String.format("%s%%", db.loadEntry(WeatherKeys.HUMIDITY));
      }
    });
    registerTag("wsunrise", ResourceIds.tag_wsunrise, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // Sunrise and sunset are stored as epoch milliseconds in text form. A missing entry makes
        // toCalendar return null, and the tag then returns null, which expandPlaceholders shows as
        // "".
        WatchCalendar time = toCalendar(db.loadEntry(WeatherKeys.SUNRISE));
        // "hh:mm aa" gives a zero-padded 12-hour time with the marker in the default locale, for
        // example "06:45 AM". The 24-hour tags below use "HH:mm", for example "18:20".
        if(time != null) return formatDate("hh:mm aa", time);
        return null;
      }
    });
    registerTag("wsunset", ResourceIds.tag_wsunset, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        WatchCalendar time = toCalendar(db.loadEntry(WeatherKeys.SUNSET));
        if(time != null) return formatDate("hh:mm aa", time);
        return null;
      }
    });
    registerTag("wsunrise24", ResourceIds.tag_wsunrise24, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        WatchCalendar time = toCalendar(db.loadEntry(WeatherKeys.SUNRISE));
        if(time != null) return formatDate("HH:mm", time);
        return null;
      }
    });
    registerTag("wsunset24", ResourceIds.tag_wsunset24, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        WatchCalendar time = toCalendar(db.loadEntry(WeatherKeys.SUNSET));
        if(time != null) return formatDate("HH:mm", time);
        return null;
      }
    });
    registerTag("wsunriseh", ResourceIds.tag_wsunriseh, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        WatchCalendar time = toCalendar(db.loadEntry(WeatherKeys.SUNRISE));
        return time != null ? time.hourOf12 : null;
      }
    });
    registerTag("wsunrisem", ResourceIds.tag_wsunrisem, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        // The WatchCalendar from toCalendar can be held as a GregorianCalendar, which shows it is
        // a subtype. The minute comes from Calendar.MINUTE, 0 to 59.
        GregorianCalendar time = toCalendar(db.loadEntry(WeatherKeys.SUNRISE));
        return time != null ? time.get(Calendar.MINUTE) : null;
      }
    });
    registerTag("wsunseth", ResourceIds.tag_wsunseth, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        WatchCalendar time = toCalendar(db.loadEntry(WeatherKeys.SUNSET));
        return time != null ? time.hourOf12 : null;
      }
    });
    registerTag("wsunsetm", ResourceIds.tag_wsunsetm, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        GregorianCalendar time = toCalendar(db.loadEntry(WeatherKeys.SUNSET));
        return time != null ? time.get(Calendar.MINUTE) : null;
      }
    });
    registerTag("wsunriseh24", ResourceIds.tag_wsunriseh24, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        GregorianCalendar time = toCalendar(db.loadEntry(WeatherKeys.SUNRISE));
        // Unlike the current-time hour tags, no midnight-to-24 mapping is applied here, so a time
        // just after midnight gives 0.
        return time != null ? time.get(Calendar.HOUR_OF_DAY) : null;
      }
    });
    registerTag("wsunseth24", ResourceIds.tag_wsunseth24, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        GregorianCalendar time = toCalendar(db.loadEntry(WeatherKeys.SUNSET));
        return time != null ? time.get(Calendar.HOUR_OF_DAY) : null;
      }
    });
    // Forecast slots A to E each expose a high, a low, a condition text and an icon entry, all
    // returned as cached.
    registerTag("wfah", ResourceIds.tag_wfah, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_A_HIGH);
      }
    });
    registerTag("wfal", ResourceIds.tag_wfal, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_A_LOW);
      }
    });
    registerTag("wfact", ResourceIds.tag_wfact, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_A_TEXT);
      }
    });
    registerTag("wfaci", ResourceIds.tag_wfaci, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_A_ICON);
      }
    });
    registerTag("wfbh", ResourceIds.tag_wfbh, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_B_HIGH);
      }
    });
    registerTag("wfbl", ResourceIds.tag_wfbl, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_B_LOW);
      }
    });
    registerTag("wfbct", ResourceIds.tag_wfbct, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_B_TEXT);
      }
    });
    registerTag("wfbci", ResourceIds.tag_wfbci, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_B_ICON);
      }
    });
    registerTag("wfch", ResourceIds.tag_wfch, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_C_HIGH);
      }
    });
    registerTag("wfcl", ResourceIds.tag_wfcl, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_C_LOW);
      }
    });
    registerTag("wfcct", ResourceIds.tag_wfcct, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_C_TEXT);
      }
    });
    registerTag("wfcci", ResourceIds.tag_wfcci, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_C_ICON);
      }
    });
    registerTag("wfdh", ResourceIds.tag_wfdh, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_D_HIGH);
      }
    });
    registerTag("wfdl", ResourceIds.tag_wfdl, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_D_LOW);
      }
    });
    registerTag("wfdct", ResourceIds.tag_wfdct, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_D_TEXT);
      }
    });
    registerTag("wfdci", ResourceIds.tag_wfdci, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_D_ICON);
      }
    });
    registerTag("wfeh", ResourceIds.tag_wfeh, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_E_HIGH);
      }
    });
    registerTag("wfel", ResourceIds.tag_wfel, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_E_LOW);
      }
    });
    registerTag("wfect", ResourceIds.tag_wfect, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_E_TEXT);
      }
    });
    registerTag("wfeci", ResourceIds.tag_wfeci, new Creator() {
      @Override
      public Object create(Context context, CacheDatabase db, WatchCalendar calendar) {
        return db.loadEntry(WeatherKeys.FORECAST_E_ICON);
      }
    });
  }

  /**
   * Only 0 is changed, to 12. Every other value, including any value above 12, passes through
   * unchanged, since there is no modulo.
   */
  private static int toTwelveHour(int hour) {
    if (hour == 0) {
      return 12;
    } else {
      return hour;
    }
  }

  /**
   * Only 0 is changed, to 24, which puts midnight at the end of the day: 0 gives 24, and 13 stays
   * 13.
   */
  private static int toTwentyFourHour(int hour) {
    if (hour == 0) {
      return 24;
    } else {
      return hour;
    }
  }

  /**
   * Null input gives null, which lets the sunrise and sunset tags report a missing entry instead
   * of failing.
   */
  private static WatchCalendar toCalendar(String value) {
    if(value == null) return null;
    WatchCalendar calendar = new WatchCalendar();
    // Long.parseLong throws NumberFormatException on non-numeric text. It propagates out of the
    // creator, and the caller's finally block still closes the database.
    calendar.setTimeInMillis(Long.parseLong(value));
    return calendar;
  }

  /**
   * Returns "" for null input and the input unchanged when it holds no "{word}" placeholders. Only
   * names made of word characters match here, so "{a b}" stays as literal text, whereas
   * evaluateTag would try to resolve it.
   */
  public static String expandPlaceholders(Context context, WatchCalendar calendar, String input) {
    if (input == null) return "";
    // The group captures the name between the braces: in "Day {dd}" the key is "dd".
    Pattern pattern = Pattern.compile("\\{([\\w]+)\\}");
    Matcher matcher = pattern.matcher(input);
    // The matcher keeps scanning the original input, while the replacements build up in a separate
    // string, so edits never shift the positions the matcher is reading.
    String result = input;
    while (matcher.find()) {
      MatchResult matchResult = matcher.toMatchResult();
      String key = matchResult.group(1);
      // A new database is opened and closed for each placeholder, so a string holding three tags
      // opens three databases. A repeated tag, such as "{dm}{dm}", is resolved once for each
      // occurrence.
      CacheDatabase db = new CacheDatabase(context);
      try {
        Object value = resolveTag(context, db, calendar, key);
        // An unknown tag or a null value both become "", so the braces are removed and nothing is
        // shown in their place.
        String replacement = value == null ? "" : value.toString();
        // The key holds only word characters, so it needs no regex escaping. The replacement text
        // is quoted, so a dollar sign or backslash in a tag's value is kept as it is. Each pass
        // replaces the earliest remaining "{key}", so "{dd}/{dn}" fills left to right.
        result = result.replaceFirst("\\{" + key + "\\}", Matcher.quoteReplacement(replacement));
      } finally {
        db.close();
      }
    }
    return result;
  }

  /**
   * Formats with the default locale, so the digits and padding follow that locale's number
   * symbols. Only int arguments are accepted.
   */
  private static String formatNumber(String format, int number) {
    return String.format(Locale.getDefault(), format, number);
  }

  private static String formatDate(String format, WatchCalendar calendar) {
    return formatDateIn(format, calendar, Locale.getDefault());
  }

  /**
   * A new SimpleDateFormat is built on each call. Only the calendar's millisecond time is passed
   * on, so fields such as the hour and the zone name follow the formatter's default time zone, not
   * any zone set on the WatchCalendar.
   */
  private static String formatDateIn(String format, WatchCalendar calendar, Locale loc) {
    SimpleDateFormat formatter = new SimpleDateFormat(format, loc);
    Date date = new Date();

    date.setTime(calendar.getTimeInMillis());
    return formatter.format(date);
  }

  static {
    // The order of these calls fixes the ids: the 17 date tags take ids 1 to 17, so "dd" gets 1,
    // and the time tags start at 18 with "dh". Reordering the calls, or adding a tag early,
    // renumbers every later id.
    registerDateTags();
    registerTimeTags();
    registerBatteryTags();
    registerWeatherTags();
    registerDeviceTags();
    registerPrefTags();
  }
}
