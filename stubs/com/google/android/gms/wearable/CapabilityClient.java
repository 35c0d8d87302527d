// Stand-in for com.google.android.gms.wearable.CapabilityClient (Google Play services Wearable data layer, not
// served without Play services): which nodes offer a capability, and a listener told when that changes.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CapabilityClient {
    public static final int FILTER_REACHABLE = 1;

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    CapabilityClient() {
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        WearableNetwork.addListener(listener, capability);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener) {
        return Tasks.forResult(WearableNetwork.removeListener(listener));
    }

    /**
     * nodeFilter is ignored here, unlike the library, which returns all nodes or only reachable
     * ones as asked.
     */
    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        return Tasks.forResult(WearableNetwork.capability(capability));
    }
}
