/*
 * Nine anchor positions, each tied to a label resource. After any constant binds a context,
 * toString on every constant returns the localized label; until then it returns the constant name.
 */
package app.watchface2;

import android.content.Context;

import app.watchface.ResourceIds;

/**
 * Stored by name() in the layer JSON, so the constant names are part of the file format.
 */
public enum Alignment implements ContextBindable {
    TOP_LEFT(ResourceIds.top_left),
    TOP_CENTER(ResourceIds.top_center),
    TOP_RIGHT(ResourceIds.top_right),
    CENTER_LEFT(ResourceIds.center_left),
    CENTER_CENTER(ResourceIds.center_center),
    CENTER_RIGHT(ResourceIds.center_right),
    BOTTOM_LEFT(ResourceIds.bottom_left),
    BOTTOM_CENTER(ResourceIds.bottom_center),
    BOTTOM_RIGHT(ResourceIds.bottom_right);

    /**
     * Shared by all constants, so binding through one constant labels them all; the application
     * context is kept, not the caller's.
     */
    private static Context context;
    private final int labelResId;

    Alignment(int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public void bindContext(Context context) {
        Alignment.context = context.getApplicationContext();
    }

    @Override
    public String toString() {
        return context == null ? name() : context.getString(labelResId);
    }
}
