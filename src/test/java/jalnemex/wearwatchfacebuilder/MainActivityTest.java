/*
 * Robolectric tests of MainActivity's startup, navigation drawer, premium purchase and rate
 * dialog. The start helper builds the activity and idles the main looper, and the other helpers
 * read results back through views: texts flattens visible text, drawerItem climbs from a matching
 * text to its row in the drawer's RecyclerView, shown idles again before reading the fragment
 * placeholder, and started pops the next launched activity from the shadow. Because started
 * consumes the launch queue, a test that checks later launches calls it once first to discard the
 * InstructionActivity that start opens. Each test sets the preferences or purchases it depends on
 * before calling start.
 */
package jalnemex.wearwatchfacebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jalnemex.wearwatchfacebuilder.browse.BrowseFragment;
import jalnemex.wearwatchfacebuilder.browse.WatchfaceListFragment;
import jalnemex.wearwatchfacebuilder.utils.AppPreferences;
import rocketstartups.wearshared.billing.IabHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static MainActivity start() {
        // setup() runs the activity through create, start and resume, and the idle then runs what
        // was posted during creation, so the drawer, the fragment and any dialog exist before the
        // activity is returned.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The visible texts under view, joined with " | ". */
    static String texts(View view) {
        List<String> out = new ArrayList<>();
        // This check comes before the TextView check, so an invisible or gone view adds nothing,
        // and neither does anything below it.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.add(texts(((ViewGroup) view).getChildAt(i)));
        // Children without visible text return empty strings, and dropping them keeps separators
        // from doubling; a visible layout holding TextView "A", an empty TextView and a gone
        // TextView "B" gives just "A".
        out.removeIf(String::isEmpty);
        return String.join(" | ", out);
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Only the first match in traversal order is returned, and found.get(0) throws
        // IndexOutOfBoundsException when nothing matches, which fails the test at that point.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static RecyclerView drawer(MainActivity activity) {
        return activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
    }

    private static View drawerItem(MainActivity activity, String name) {
        View view = withText(drawer(activity), name);
        while (view.getParent() != drawer(activity)) view = (View) view.getParent();
        return view;
    }

    private static Fragment shown(MainActivity activity) {
        // Fragment transactions commit asynchronously, so without this idle the placeholder could
        // still hold the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    private static String title(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private static String started(MainActivity activity) {
        // Each call removes one intent from the shadow's queue, so repeated calls return launches
        // in the order they happened; when none is left the null intent throws
        // NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startShowsMyWatchfacesAndTheDrawerChecksPremiumSchedulesRefreshAndOpensInstructions() {
        // The flag is set to true first so the test can see start clear it: the inventory holds no
        // purchase and start writes false.
        AppPreferences.setHasPremium(context, true);
        MainActivity activity = start();

        assertEquals("My Watchfaces", title(activity));
        assertTrue(shown(activity) instanceof WatchfaceListFragment);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer(activity).getChildCount(); i++) rows.add(texts(drawer(activity).getChildAt(i)));
        // the header and the divider are the rows without text
        assertEquals(Arrays.asList("", "My Watchfaces", "Browse", "Newest Watchfaces", "Top Watchfaces", "",
                "Get Premium Version", "Instructions", "Settings"), rows);
        assertFalse("the inventory holds no purchase", AppPreferences.hasPremium(context));
        // Start schedules exactly two alarms on the application's AlarmManager.
        assertEquals(2, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertEquals(InstructionActivity.class.getName(), started(activity));
    }

    @Test
    public void drawerItemsSwitchTheFragmentOrOpenScreensAndThePurchaseIsRefused() {
        MainActivity activity = start();
        // Discards the InstructionActivity launch made by start, so the later started calls return
        // the launches the drawer rows make.
        started(activity);
        // Each pair is a row label and the "action" argument the resulting BrowseFragment must
        // carry; the toolbar title must equal the label as well.
        for (String[] item : new String[][]{{"Newest Watchfaces", "action_newest"}, {"Top Watchfaces", "action_top"}}) {
            drawerItem(activity, item[0]).performClick();
            Fragment fragment = shown(activity);
            assertTrue(fragment instanceof BrowseFragment);
            assertEquals(item[1], fragment.getArguments().getString("action"));
            assertEquals(item[0], title(activity));
        }
        drawerItem(activity, "My Watchfaces").performClick();
        assertTrue(shown(activity) instanceof WatchfaceListFragment);
        drawerItem(activity, "Settings").performClick();
        assertEquals(SettingsActivity.class.getName(), started(activity));
        drawerItem(activity, "Instructions").performClick();
        assertEquals(InstructionActivity.class.getName(), started(activity));

        // A press on the subscription button in the purchase dialog dismisses the dialog, records
        // no premium and leaves the Get Premium row enabled.
        drawerItem(activity, "Get Premium Version").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.subscriptionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(AppPreferences.hasPremium(context));
        assertTrue(drawerItem(activity, "Get Premium Version").isEnabled());
    }

    @Test
    public void aRecordedPurchaseGreysOutGetPremiumOnTheStartThatLearnsOfIt() {
        // With a purchase recorded before start, the inventory query finds it, so start sets the
        // premium flag and disables the Get Premium row, the opposite of the first test.
        IabHelper.recordPurchase(context, "watchface_premium", "payload");
        MainActivity activity = start();
        assertTrue(AppPreferences.hasPremium(context));
        assertFalse(drawerItem(activity, "Get Premium Version").isEnabled());
    }

    /** The rate dialog this launch shows, or null. */
    private static Dialog rateDialog() {
        // Clears the dialog recorded by the previous launch, so a null or dismissed result means
        // this launch showed no dialog; every call is one more launch counted in the "apprater"
        // preferences.
        ShadowDialog.reset();
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void rateDialogComesFromTheFifthLaunchAfterTwoDaysUntilRated() {
        SharedPreferences rater = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
        long day = 24 * 60 * 60 * 1000L;
        // A stored count of 3 makes the next start the fourth launch, and the first launch is
        // dated one day back.
        rater.edit().putLong("launch_count", 3).putLong("date_firstlaunch", System.currentTimeMillis() - day).commit();
        assertNull("fourth launch", rateDialog());
        // The fifth launch meets the count but only one day has passed, so no dialog is shown yet.
        assertNull("fifth launch, one day", rateDialog());
        // Moving the first launch three days back makes the sixth launch, below, meet both
        // conditions.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * day).commit();

        Dialog dialog = rateDialog();
        // "Remind me later" only dismisses the dialog: the very next launch shows it again.
        withText(dialog.getWindow().getDecorView(), "Remind me later").performClick();
        assertFalse(dialog.isShowing());
        withText(rateDialog().getWindow().getDecorView(), "Rate Watchface Builder").performClick();
        // Pressing rate starts the store intent from the application, not from the activity, so
        // the application's shadow holds it.
        assertEquals("market://details?id=jalnemex.wearwatchfacebuilder",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertNull("rated", rateDialog());
    }
}
