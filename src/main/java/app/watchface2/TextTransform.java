/*
 * Three text case transforms, each with a label resource. A context bound through any one constant
 * is shared by all, switching their toString from the constant name to the localized label.
 */
package app.watchface2;

import android.content.Context;

import app.watchface.ResourceIds;

/**
 * Stored by name() in the layer JSON, so the constant names are part of the file format.
 */
public enum TextTransform implements ContextBindable {
    NONE(ResourceIds.texttransformtype_none),
    ALL_LOWER_CASE(ResourceIds.texttransformtype_alllowercase),
    ALL_UPPER_CASE(ResourceIds.texttransformtype_alluppercase);

    private static Context context;
    private final int labelResId;

    TextTransform(int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public void bindContext(Context context) {
        TextTransform.context = context.getApplicationContext();
    }

    @Override
    public String toString() {
        return context == null ? name() : context.getString(labelResId);
    }
}
