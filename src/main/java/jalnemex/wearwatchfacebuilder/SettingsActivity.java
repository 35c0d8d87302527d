/*
 * Shows the app's preferences from an XML resource in a fragment that fills the activity's content
 * area, with an up arrow in the action bar. Any change to the default shared preferences, whatever
 * its key, reschedules the data provider's refresh alarms through DataProviderReceiver.
 */
package jalnemex.wearwatchfacebuilder;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Objects;

import jalnemex.wearwatchfacebuilder.provider.DataProviderReceiver;

public class SettingsActivity extends AppCompatActivity {

    // Kept in a field because SharedPreferences holds its listeners only weakly
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    /**
     * Static, so the fragment manager can recreate it without an instance of the enclosing
     * activity.
     */
    public static class PreferencesFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content, new PreferencesFragment());
        fragmentTransaction.commit();

        // Fails at once if the theme supplies no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                DataProviderReceiver.scheduleRefreshAlarms(getApplicationContext());
            }
        };

        // These are the same default preferences that PreferenceFragmentCompat writes to, so every
        // edit made on this screen reaches the listener.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }
}
