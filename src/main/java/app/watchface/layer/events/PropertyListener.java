/*
 * Declares the one callback that keeps an editor view in step with a property's value.
 */
package app.watchface.layer.events;

import app.watchface.layer.props.LayerProperty;

/**
 * Refreshes an editor view from the property's current value.
 */
public interface PropertyListener {
    void onPropertyChanged(LayerProperty property);
}
