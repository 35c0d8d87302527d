// Stand-in for com.google.android.gms.wearable.DataMap (Google Play services Wearable data layer, not served
// without Play services): the key/value payload of a data item.
package com.google.android.gms.wearable;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void putAll(DataMap dataMap) {
        values.putAll(dataMap.values);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public Asset getAsset(String key) {
        Object value = values.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
