/*
 * Adds blocking reads of data-layer assets to WearClient, sharing its application context.
 */
package rocketstartups.wearshared;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Wearable;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;

/** A WearClient that also reads the assets of received data items. */
public class WearDataClient extends WearClient {
    private static final String TAG = WearDataClient.class.getSimpleName();

    public WearDataClient(Context context) {
        super(context);
    }

    /** Blocks until the asset's bytes are at hand, so not on the main thread; null if the data layer has no such asset. */
    public InputStream openAsset(Asset asset) {
        try {
            // Tasks.await blocks until the file descriptor arrives; a failed task or an interrupt
            // is logged and returns null.
            return Tasks.await(Wearable.getDataClient(context).getFdForAsset(asset)).getInputStream();
        } catch (ExecutionException | InterruptedException e) {
            Log.w(TAG, "Could not open asset.", e);
            return null;
        }
    }
}
