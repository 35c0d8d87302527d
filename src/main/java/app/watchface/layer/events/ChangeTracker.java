/*
 * Declares the callbacks that a property editor uses to report edits, and a reset of a property,
 * back to its host.
 */
package app.watchface.layer.events;

import app.watchface.layer.props.LayerPropDef;
import app.watchface.layer.props.LayerProperty;

/**
 * The host of a property editor: told about finished (save) and ongoing edits, and about a
 * property that a linked rule rewrote quietly.
 */
public interface ChangeTracker {
    /**
     * save is true for a finished edit and false while the value is still changing.
     */
    void onPropertyChanged(LayerProperty property, boolean save);

    void resetProperty(LayerPropDef propertyDef);
}
