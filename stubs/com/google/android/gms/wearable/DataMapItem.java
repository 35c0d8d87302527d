// Stand-in for com.google.android.gms.wearable.DataMapItem (Google Play services Wearable data layer, not served
// without Play services): a data item read as a DataMap.
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        // Shares the item's map; Play services decodes copies.
        return new DataMapItem(dataItem.dataMap);
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
