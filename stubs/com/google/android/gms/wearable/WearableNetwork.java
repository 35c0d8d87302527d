// Stand-in for the Wear OS data layer itself (Google Play services on the phone and the watch, not served):
// one in-process network. A data item put by the phone side reaches the manifest's WearableListenerService
// (here DataLayerListenerService) as onDataChanged on a worker thread, as Play services does; put assets can
// be read back; nodes are connected and disconnected by the host (a test or launcher), and capability
// listeners are told on the main thread.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WearableNetwork {
    private static final String TAG = "WearableNetwork";
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "WearableListenerService");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, Node> nodes = new HashMap<>();
    private static final Map<CapabilityClient.OnCapabilityChangedListener, String> listeners = new HashMap<>();
    private static final Set<Asset> assets = Collections.newSetFromMap(new HashMap<>());
    private static int delivered;

    private WearableNetwork() {
    }

    /** Host side: a device (the phone) joins the network offering the given capabilities. */
    public static synchronized Node connectNode(String id, String displayName, String... capabilities) {
        Node node = new Node(id, displayName, capabilities);
        nodes.put(id, node);
        notifyListeners(node);
        return node;
    }

    /** Host side: the device leaves the network. */
    public static synchronized void disconnectNode(String id) {
        Node node = nodes.remove(id);
        if (node != null)
            notifyListeners(node);
    }

    /** Host side: the number of data items handed to the listener service so far. */
    public static synchronized int delivered() {
        return delivered;
    }

    /** Host side: waits (10 s at most) until that many data items have been handed over; false on time-out. */
    public static synchronized boolean awaitDelivered(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (delivered < count && System.currentTimeMillis() < end)
            WearableNetwork.class.wait(100);
        return delivered >= count;
    }

    static synchronized void addListener(CapabilityClient.OnCapabilityChangedListener listener, String capability) {
        listeners.put(listener, capability);
    }

    static synchronized boolean removeListener(CapabilityClient.OnCapabilityChangedListener listener) {
        return listeners.remove(listener) != null;
    }

    static synchronized CapabilityInfo capability(String capability) {
        Set<Node> offering = new LinkedHashSet<>();
        for (Node node : nodes.values())
            if (node.capabilities.contains(capability))
                offering.add(node);
        return new CapabilityInfo(offering);
    }

    private static void notifyListeners(Node node) {
        Handler main = new Handler(Looper.getMainLooper());
        for (Map.Entry<CapabilityClient.OnCapabilityChangedListener, String> e : listeners.entrySet())
            if (node.capabilities.contains(e.getValue())) {
                CapabilityInfo info = capability(e.getValue());
                main.post(() -> e.getKey().onCapabilityChanged(info));
            }
    }

    static synchronized boolean holds(Asset asset) {
        return assets.contains(asset);
    }

    static DataItem put(Context context, PutDataRequest request) {
        synchronized (WearableNetwork.class) {
            for (Object value : request.dataMap.values.values())
                if (value instanceof Asset)
                    assets.add((Asset) value);
        }
        DataItem item = new DataItem(Uri.parse("wear://local" + request.path), request.dataMap);
        WORKER.execute(() -> deliver(context, item));
        return item;
    }

    private static void deliver(Context context, DataItem item) {
        try {
            Intent intent = new Intent("com.google.android.gms.wearable.DATA_CHANGED", item.getUri()).setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
                WearableListenerService service = (WearableListenerService) Class.forName(info.serviceInfo.name).getDeclaredConstructor().newInstance();
                service.attach(context);
                service.onCreate();
                service.onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
                service.onDestroy();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(TAG, "Could not deliver " + item, e);
        } finally {
            synchronized (WearableNetwork.class) {
                delivered++;
                WearableNetwork.class.notifyAll();
            }
        }
    }
}
