/*
 * Declares one factory method that builds an object from a Context, CacheDatabase and
 * WatchCalendar.
 */
package app.watchface;

import android.content.Context;
import app.watchface.cache.CacheDatabase;
import app.watchface.time.WatchCalendar;

public interface Creator {
    Object create(final Context context, final CacheDatabase db, final WatchCalendar calendar);
}
