// Stand-in for com.google.android.gms.wearable.Asset (Google Play services Wearable data layer, not served
// without Play services): a blob attached to a data item; its bytes are read back through DataClient.getFdForAsset.
package com.google.android.gms.wearable;

/**
 * Only byte-built assets exist here, unlike the library.
 */
public class Asset {
    final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data.clone());
    }
}
