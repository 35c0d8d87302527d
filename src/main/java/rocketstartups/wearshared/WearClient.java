/*
 * Reports to a NodeListener whether a node that offers a named capability is reachable. connect()
 * registers this object with the CapabilityClient and also asks once for the reachable nodes,
 * passing the answer through onCapabilityChanged so the listener gets the current state straight
 * away. setNodeListener must be called before connect(), because both the capability name and the
 * listener are read there.
 */
package rocketstartups.wearshared;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.Iterator;

/**
 * Watches the other device: tells a NodeListener whether a node offering the given capability (the app on
 * the other side) is reachable, once on connect() and on every change until disconnect().
 */
public class WearClient implements CapabilityClient.OnCapabilityChangedListener {

    public interface NodeListener {
        void onNodeDisconnected();

        void onNodeConnected(Node node);
    }

    protected final Context context;
    private NodeListener nodeListener;
    private String capability;
    private OnSuccessListener<Void> onConnected;
    private OnFailureListener onFailure;

    public WearClient(Context context) {
        // The application context is kept instead of the caller's, so this client does not hold on
        // to an activity.
        this.context = context.getApplicationContext();
    }

    /** onConnected and onFailure (both may be null) hear whether connect() could register the listener. */
    public void setNodeListener(NodeListener nodeListener, String capability, OnSuccessListener<Void> onConnected, OnFailureListener onFailure) {
        this.nodeListener = nodeListener;
        this.capability = capability;
        this.onConnected = onConnected;
        this.onFailure = onFailure;
    }

    public void connect() {
        CapabilityClient client = Wearable.getCapabilityClient(context);
        // The success and failure callbacks are attached to the registration task only, not to the
        // reachability query below.
        Task<Void> added = client.addListener(this, capability);
        if (onConnected != null)
            added.addOnSuccessListener(onConnected);
        if (onFailure != null)
            added.addOnFailureListener(onFailure);
        // The first answer goes through onCapabilityChanged, the same path as later change events;
        // a failed query gives no call at all.
        client.getCapability(capability, CapabilityClient.FILTER_REACHABLE).addOnSuccessListener(new OnSuccessListener<CapabilityInfo>() {
            @Override
            public void onSuccess(CapabilityInfo info) {
                onCapabilityChanged(info);
            }
        });
    }

    public void disconnect() {
        Wearable.getCapabilityClient(context).removeListener(this);
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo info) {
        Iterator<Node> nodes = info.getNodes().iterator();
        // Only the first reachable node is reported; an empty node set counts as disconnected.
        if (nodes.hasNext())
            nodeListener.onNodeConnected(nodes.next());
        else
            nodeListener.onNodeDisconnected();
    }
}
