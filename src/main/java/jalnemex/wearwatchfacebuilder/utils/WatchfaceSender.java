/*
 * Packs a watchface as an asset in a Wearable DataMap and puts it as a data item on a background
 * thread. A confirmation dialog is shown at once, without waiting for the put to finish. A failure
 * to build the asset shows a toast; a failure of the put is only logged.
 */
package jalnemex.wearwatchfacebuilder.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.Date;

import app.watchface2.Watchface;
import rocketstartups.wearshared.WearDataSender;
import jalnemex.wearwatchfacebuilder.R;

public class WatchfaceSender {

    private static final String TAG = WatchfaceSender.class.getCanonicalName();

    public static void sendToWatch(final Context context, final Watchface watchface) {
        try {
            final com.google.android.gms.wearable.DataMap dataMap = new com.google.android.gms.wearable.DataMap();
            // toAsset is the only source of the caught IOException; when it throws, neither the
            // thread nor the dialog is started.
            dataMap.putAsset("watchface", WatchfaceManager.toAsset(watchface));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The millisecond timestamp gives each send its own path, so repeated sends
                    // create new data items and do not overwrite one at a fixed path.
                    sendDataItem(context, "/wfb/watchface/" + new Date().getTime(), dataMap);
                }
            }).start();

            // The confirmation appears as soon as the thread starts, so it also shows when the put
            // later fails.
            AlertDialog sentDialog = new AlertDialog.Builder(context).create();
            sentDialog.setTitle(R.string.dlg_confirm_send_to_watch_title);
            sentDialog.setMessage(context.getString(R.string.dlg_confirm_send_to_watch_text, watchface.name));
            sentDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getText(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            sentDialog.show();
        } catch (IOException e) {
            Log.e(TAG, "error sending watchface to watch: " + e.getMessage());
            Toast.makeText(context, "Could not send watchface to watch.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a failure callback is supplied. Failures are logged with the DataMap's text form and
     * never reach the user.
     */
    public static void sendDataItem(Context context, String path, final com.google.android.gms.wearable.DataMap dataMap) {
        WearDataSender sender = new WearDataSender(context);
        sender.putDataItem(path, dataMap, null, new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Failed to send data item: " + String.valueOf(dataMap), e);
            }
        });
    }

}
