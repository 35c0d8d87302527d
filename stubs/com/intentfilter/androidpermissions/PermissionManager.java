// Stand-in for the android-permissions library (com.intentfilter), which no registry here serves:
// checks each permission's granted state and calls back granted, or denied with those not granted.
package com.intentfilter.androidpermissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.intentfilter.androidpermissions.models.DeniedPermissions;

import java.util.Collection;

public class PermissionManager {

    public interface PermissionRequestListener {
        void onPermissionGranted();

        void onPermissionDenied(DeniedPermissions deniedPermissions);
    }

    private final Context context;

    private PermissionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PermissionManager getInstance(Context context) {
        return new PermissionManager(context);
    }

    public void checkPermissions(Collection<String> permissions, PermissionRequestListener listener) {
        DeniedPermissions denied = new DeniedPermissions();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) denied.add(permission);
        }
        // Reports the current state at once; the library first asks the user for any permission
        // not yet granted.
        if (denied.isEmpty()) listener.onPermissionGranted();
        else listener.onPermissionDenied(denied);
    }
}
