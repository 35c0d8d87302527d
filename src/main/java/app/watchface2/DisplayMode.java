/*
 * Four display modes, each tied to a label resource. bindContext on any constant sets the one
 * shared context that toString uses; without it, toString returns the constant name.
 */
package app.watchface2;

import android.content.Context;

import app.watchface.ResourceIds;

/**
 * Stored by name() in the layer JSON, so the constant names are part of the file format.
 */
public enum DisplayMode implements ContextBindable {
    ALWAYS(ResourceIds.display_mode_always),
    BRIGHT_ONLY(ResourceIds.display_mode_bright_only),
    DIMMED_ONLY(ResourceIds.display_mode_dimmed_only),
    NEVER(ResourceIds.display_mode_never);

    /**
     * Static, so a single bind covers every constant.
     */
    private static Context context;
    private final int labelResId;

    DisplayMode(int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public void bindContext(Context context) {
        DisplayMode.context = context.getApplicationContext();
    }

    @Override
    public String toString() {
        return context == null ? name() : context.getString(labelResId);
    }
}
