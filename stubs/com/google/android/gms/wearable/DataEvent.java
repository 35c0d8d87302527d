// Stand-in for com.google.android.gms.wearable.DataEvent (Google Play services Wearable data layer, not served
// without Play services): a changed data item, as handed to WearableListenerService.onDataChanged.
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.Freezable;

public class DataEvent implements Freezable<DataEvent> {
    public static final int TYPE_CHANGED = 1;

    private final int type;
    private final DataItem dataItem;

    DataEvent(int type, DataItem dataItem) {
        this.type = type;
        this.dataItem = dataItem;
    }

    public int getType() {
        return type;
    }

    public DataItem getDataItem() {
        return dataItem;
    }

    @Override
    public DataEvent freeze() {
        // freeze returns this same object here, where Play services returns a frozen copy.
        return this;
    }

    @Override
    public boolean isDataValid() {
        return true;
    }
}
