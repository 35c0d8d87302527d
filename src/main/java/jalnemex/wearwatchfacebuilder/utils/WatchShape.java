/*
 * Square and round watch shapes, each printing its own name.
 */
package jalnemex.wearwatchfacebuilder.utils;

public enum WatchShape {
    SQUARE { @Override public String toString() { return "SQUARE"; } },
    ROUND { @Override public String toString() { return "ROUND"; } },
}
