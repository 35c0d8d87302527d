// Stand-in for com.google.android.gms.wearable.WearableListenerService (Google Play services Wearable data
// layer, not served without Play services): the manifest service that WearableNetwork hands data events to.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Gives no binder, where Play services binds its listener.
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    void attach(Context base) {
        attachBaseContext(base);
    }
}
