/*
 * Three shape types, each with a label resource. Binding a context through any constant makes
 * every constant's toString return its localized label instead of its name.
 */
package app.watchface2;

import android.content.Context;

import app.watchface.ResourceIds;

/**
 * Stored by name() in the layer JSON, so the constant names are part of the file format.
 */
public enum ShapeType implements ContextBindable {
    CIRCLE(ResourceIds.shapetype_circle),
    LINE(ResourceIds.shapetype_line),
    RECTANGLE(ResourceIds.shapetype_rectangle);

    private static Context context;
    private final int labelResId;

    ShapeType(int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public void bindContext(Context context) {
        ShapeType.context = context.getApplicationContext();
    }

    @Override
    public String toString() {
        return context == null ? name() : context.getString(labelResId);
    }
}
