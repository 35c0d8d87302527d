/*
 * Checks that the settings screen lists the expected preferences with their shown values, and that
 * changing list values reschedules the refresh alarms and changes what the preview and the layer
 * editor show. Values are set through ListPreference.setValue, then the alarms are read from the
 * AlarmManager shadow, and a face saved with the helper from EditWatchfaceActivityTest is opened
 * in PreviewActivity and in the layer editor helper from EditLayerActivityTest. The h800dp
 * qualifier gives a screen tall enough for the RecyclerView to lay out every preference row, since
 * texts only sees rows that exist as views.
 */
package jalnemex.wearwatchfacebuilder;

import static jalnemex.wearwatchfacebuilder.EditLayerActivityTest.openEditor;
import static jalnemex.wearwatchfacebuilder.EditLayerActivityTest.rows;
import static jalnemex.wearwatchfacebuilder.EditWatchfaceActivityTest.savedWatchface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.watchface2.Watchface;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import jalnemex.shared.watchface.layer.ShapeLayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsShowThePreferencesAndAChangeReschedulesAndReachesTheScreens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Category titles, preference titles and their summaries, joined in screen order.
        assertEquals("Watch | Watch shape | Round | Edit mode | Simple | Weather and phone data | Weather location"
                + " | A city name; leave empty to use the phone's location | Temperature unit | Celsius | Weather refresh"
                + " | Every hour | Phone info refresh | Every 10 minutes", MainActivityTest.texts(fragment.getListView()));

        // what the list dialogs do when a value is picked
        ((ListPreference) fragment.findPreference("pref_weather_frequency")).setValue("15");
        ((ListPreference) fragment.findPreference("pref_watch_type")).setValue("SQUARE");
        ((ListPreference) fragment.findPreference("pref_edit_mode")).setValue("EXPERT");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Map<String, Long> intervals = new HashMap<>();
        // Alarms are keyed by the action of the intent in their PendingIntent, so if one action is
        // scheduled twice only the last interval is kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            intervals.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm.interval);
        // Weather now repeats every 15 minutes, 900,000 ms, while phone info keeps its 10 minutes,
        // 600,000 ms.
        assertEquals(Map.of("REFRESH_WEATHER", 15 * 60 * 1000L, "REFRESH_MOBILE_INFO", 10 * 60 * 1000L), intervals);

        ShapeLayer shape = new ShapeLayer();
        Watchface watchface = savedWatchface(context, shape);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(context, PreviewActivity.class).putExtra("watchfaceid", watchface.id)).setup().get();
        ImageView frame = preview.findViewById(R.id.watchface_frame);
        // After SQUARE is chosen, the preview frame is created from the mockup_square drawable.
        assertEquals(R.drawable.mockup_square, shadowOf(frame.getDrawable()).getCreatedFromResId());
        // After EXPERT is chosen, the layer editor for the shape lists an Opacity row.
        assertTrue(rows(openEditor(new Intent(context, EditLayerActivity.class).putExtra("watchfaceid", watchface.id)
                .putExtra("layerid", shape.getId()))).containsKey("Opacity"));
    }
}
