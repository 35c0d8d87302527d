// Stand-in for com.google.android.gms.wearable.DataClient (Google Play services Wearable data layer, not served
// without Play services): puts data items into the in-process WearableNetwork and reads assets back.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class DataClient {
    private final Context context;

    DataClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        // The task is already complete when returned, unlike Play services, which completes it
        // later once the data layer has stored the item.
        return Tasks.forResult(WearableNetwork.put(context, request));
    }

    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        if (!WearableNetwork.holds(asset))
            return Tasks.forException(new FileNotFoundException("Asset not in the data layer"));
        return Tasks.forResult(new GetFdForAssetResponse(asset.data));
    }

    public static class GetFdForAssetResponse {
        private final byte[] data;

        GetFdForAssetResponse(byte[] data) {
            this.data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }
}
