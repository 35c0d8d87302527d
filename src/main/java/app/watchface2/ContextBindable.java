/*
 * Lets spinner enums switch their toString from the constant name to a localized label.
 */
package app.watchface2;

import android.content.Context;

/**
 * Implemented by the enums shown in spinners: once bound, toString() returns the localized label.
 */
public interface ContextBindable {
    void bindContext(Context context);
}
