/*
 * Three text effects, each with a label resource. toString returns the name until bindContext
 * stores the static application context, and the localized label after that.
 */
package app.watchface2;

import android.content.Context;

import app.watchface.ResourceIds;

/**
 * Stored by name() in the layer JSON, so the constant names are part of the file format.
 */
public enum TextEffect implements ContextBindable {
    NONE(ResourceIds.texteffecttype_none),
    GLOW(ResourceIds.texteffecttype_glow),
    STROKE(ResourceIds.texteffecttype_stroke);

    private static Context context;
    private final int labelResId;

    TextEffect(int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public void bindContext(Context context) {
        TextEffect.context = context.getApplicationContext();
    }

    @Override
    public String toString() {
        return context == null ? name() : context.getString(labelResId);
    }
}
