// Stand-in for com.google.android.gms.wearable.Wearable (Google Play services Wearable data layer, not served
// without Play services): the entry points to the in-process data layer clients.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        return new DataClient(context);
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        // The context is ignored here, unlike Play services.
        return new CapabilityClient();
    }
}
