// Stand-in for com.google.android.gms.wearable.CapabilityInfo (Google Play services Wearable data layer, not
// served without Play services): the reachable nodes that offer a capability.
package com.google.android.gms.wearable;

import java.util.Set;

/**
 * Has no getName, unlike the library's CapabilityInfo.
 */
public class CapabilityInfo {
    private final Set<Node> nodes;

    CapabilityInfo(Set<Node> nodes) {
        this.nodes = nodes;
    }

    public Set<Node> getNodes() {
        return nodes;
    }
}
