// Stand-in for com.google.android.gms.wearable.Node (Google Play services Wearable data layer, not served
// without Play services): a device of the Wear network; made by the host through WearableNetwork.connectNode.
package com.google.android.gms.wearable;

import java.util.Arrays;
import java.util.List;

public class Node {
    final String id;
    private final String displayName;
    final List<String> capabilities;

    Node(String id, String displayName, String... capabilities) {
        this.id = id;
        this.displayName = displayName;
        this.capabilities = Arrays.asList(capabilities);
    }

    @Override
    public String toString() {
        return "Node{" + id + ", " + displayName + "}";
    }
}
