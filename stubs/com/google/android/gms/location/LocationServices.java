// Stand-in for Google Play services' fused location (LocationServices), a device service that
// needs Google Play services: the client answers from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
