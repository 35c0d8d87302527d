/*
 * Counts launches and records the first-launch time in the private "apprater" preferences. Once
 * both thresholds are met, it shows a dialog built in code that asks the user to rate the app in
 * the store. showRateDialogIfNeeded stages the counter and date in one editor, may pass that same
 * editor to showRateDialog, and then applies it. The rate and dismiss buttons later set
 * dontshowagain through that editor and commit, which stops all further counting; later only
 * closes the dialog.
 */
package jalnemex.wearwatchfacebuilder.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalnemex.wearwatchfacebuilder.R;

public class AppRater {

    /**
     * Launch count for your app
     */

    public static long getLaunchCount(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        return prefs.getLong("launch_count", 0);
    }

    /**
     * Increments the launch count and shows the rate dialog when due.
     */
    public static void showRateDialogIfNeeded(final Context mContext) {

        // Get Preferences
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        // Returns before incrementing, so the launch count stays frozen once the flag is set.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first-launch time has been recorded, so the current time is stored on the
        // first counted launch.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Example: five launches all on the first day do not prompt. A sixth launch three days
        // later passes both checks (6 ≥ 5 and two days elapsed). The count keeps rising, so every
        // later launch prompts again until dontshowagain is set.
        long m_launchesBeforePrompt = 5;
        long m_daysBeforeReminding = 2;
        // Wait at least n launches before opening
        // Wait at least n days before opening
        if (launch_count >= m_launchesBeforePrompt
                && System.currentTimeMillis() >= date_firstLaunch + m_daysBeforeReminding * DateUtils.DAY_IN_MILLIS) {
            showRateDialog(mContext, editor);
        }
        // show() does not block, so this apply runs at once and saves the new count and date. A
        // button press later commits the same editor again with the flag added.
        editor.apply();
    }

    /**
     * Show the rate dialog
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {

        // The editor may be null when this is called directly; the buttons then only close the
        // dialog and nothing is saved.
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(mContext.getText(R.string.rate_title));

        LinearLayout ll = new LinearLayout(mContext);
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Converts 10dp to pixels for the outer padding; the text width and padding below are raw
        // pixels.
        int padding = (int) (10 * metrics.density);
        ll.setPadding(padding, padding, padding, padding);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        // The rate_hint and rate_action strings each need one format placeholder, which receives
        // the app name.
        tv.setText(String.format(mContext.getString(R.string.rate_hint), mContext.getString(R.string.app_name)));
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button rateButton = new Button(mContext);
        rateButton.setText(String.format(mContext.getString(R.string.rate_action), mContext.getString(R.string.app_name)));
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                dialog.dismiss();
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
            }
        });
        ll.addView(rateButton);

        Button laterButton = new Button(mContext);
        laterButton.setText(mContext.getText(R.string.rate_later));
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves dontshowagain unset, so the dialog returns on the next launch that meets
                // the thresholds.
                dialog.dismiss();
            }
        });
        ll.addView(laterButton);

        Button dismissButton = new Button(mContext);
        dismissButton.setText(mContext.getString(R.string.rate_dismiss));
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(dismissButton);

        dialog.setContentView(ll);
        dialog.show();
    }

}
