// Stand-in for com.google.android.gms.wearable.DataItem (Google Play services Wearable data layer, not served
// without Play services): a data item, addressed by wear://<node>/<path>.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "DataItem{" + uri + ", " + dataMap + "}";
    }
}
