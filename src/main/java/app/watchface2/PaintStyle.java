/*
 * Fill or stroke choice with a label resource per constant. toString returns the constant name
 * until bindContext stores the shared application context, and the localized label after that.
 */
package app.watchface2;

import android.content.Context;

import app.watchface.ResourceIds;

/**
 * Stored by name() in the layer JSON, so the constant names are part of the file format.
 */
public enum PaintStyle implements ContextBindable {
    FILL(ResourceIds.paintstyle_fill),
    STROKE(ResourceIds.paintstyle_stroke);

    private static Context context;
    private final int labelResId;

    PaintStyle(int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public void bindContext(Context context) {
        PaintStyle.context = context.getApplicationContext();
    }

    @Override
    public String toString() {
        return context == null ? name() : context.getString(labelResId);
    }
}
