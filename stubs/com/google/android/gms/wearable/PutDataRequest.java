// Stand-in for com.google.android.gms.wearable.PutDataRequest (Google Play services Wearable data layer, not
// served without Play services): what DataClient.putDataItem puts.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
