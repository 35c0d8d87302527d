// Stand-in for com.google.android.gms.wearable.DataEventBuffer (Google Play services Wearable data layer, not
// served without Play services): the events of one onDataChanged call.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    @Override
    public String toString() {
        return "DataEventBuffer[" + events.size() + "]";
    }
}
