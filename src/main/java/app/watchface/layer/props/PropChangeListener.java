/*
 * Called after a non-quiet change with the layer, both values and the tracker.
 */
package app.watchface.layer.props;

import app.watchface.layer.events.ChangeTracker;

import jalnemex.shared.watchface.layer.WatchfaceLayer;

public interface PropChangeListener {
    void onPropertyChanged(WatchfaceLayer layer, Object oldValue, Object newValue, ChangeTracker tracker);
}
