/*
 * Writes data items into the Wear data layer through the DataClient of the application context,
 * with optional callbacks on the resulting task.
 */
package rocketstartups.wearshared;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

/** Puts data items into the Wear data layer, where the other device's listener service receives them. */
public class WearDataSender {
    private final Context context;

    public WearDataSender(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Puts dataMap at path; onSuccess and onFailure may be null. */
    public void putDataItem(String path, DataMap dataMap, OnSuccessListener<DataItem> onSuccess, OnFailureListener onFailure) {
        // Copies dataMap into a fresh request for the path instead of sending the caller's map, so
        // the caller can keep reusing its own map.
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putAll(dataMap);
        Task<DataItem> task = Wearable.getDataClient(context).putDataItem(request.asPutDataRequest());
        if (onSuccess != null)
            task.addOnSuccessListener(onSuccess);
        if (onFailure != null)
            task.addOnFailureListener(onFailure);
    }
}
