/*
 * Static helpers that start the editor or preview activity with only the watchface id in the
 * "watchfaceid" extra. Premium gates show a one-button alert and return false when the user lacks
 * premium.
 */
package jalnemex.wearwatchfacebuilder.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import app.watchface2.Watchface;
import jalnemex.wearwatchfacebuilder.EditWatchfaceActivity;
import jalnemex.wearwatchfacebuilder.PreviewActivity;
import jalnemex.wearwatchfacebuilder.R;

public class WatchfaceNavigator {

    public static void openEditor(Context context, Watchface watchface) {
        Intent i = new Intent(context, EditWatchfaceActivity.class);
        i.putExtra("watchfaceid", watchface.id);
        context.startActivity(i);
    }

    /**
     * Check the limit of the free version.
     * @param context Context.
     * @return False if limits are reached without premium, otherwise true.
     */
    public static boolean checkPremiumForLayers(Context context) {
        // Without premium only one is allowed
        if (!AppPreferences.hasPremium(context) && WatchfaceManager.getCount() >= 1) {
            // Shown when premium is off and WatchfaceManager.getCount() is already at least 1.
            // Example: a count of 0 returns true, and a count of 1 shows this alert and returns
            // false.
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.dlg_no_premium_title);
            // The 1 passed into the message must match the limit in the check above; changing one
            // needs the other.
            dialog.setMessage(context.getString(R.string.dlg_no_premium_message, 1));
            // A null listener means the button only closes the alert.
            dialog.setNeutralButton(R.string.okButtonText, null);
            dialog.show();
            return false;
        }
        return true;
    }

    public static boolean checkPremium(Context context) {
        // Check if user may use a premium function
        if (!AppPreferences.hasPremium(context)) {
            // Blocks any premium-only feature while hasPremium reads false, whatever the watchface
            // count.
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.dlg_no_premium_title);
            dialog.setMessage(context.getString(R.string.dlg_no_premium_function));
            dialog.setNeutralButton(R.string.okButtonText, null);
            dialog.show();
            return false;
        }
        return true;
    }

    public static void openPreview(Context context, Watchface watchface) {
        Intent i = new Intent(context, PreviewActivity.class);
        i.putExtra("watchfaceid", watchface.id);
        context.startActivity(i);
    }
}
