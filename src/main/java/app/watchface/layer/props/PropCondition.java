/*
 * Decides whether a property is shown for a given layer.
 */
package app.watchface.layer.props;

import jalnemex.shared.watchface.layer.WatchfaceLayer;

public interface PropCondition {
    boolean accepts(WatchfaceLayer layer);
}
