package app.watchface;

import java.util.Comparator;

/**
 * Fields are public and mutable. Code that sorts or looks up slots by id sees any later change to
 * id.
 */
public class ComplicationSlot {

    public int id;
    public String name;
    public int titleResId;
    public Creator creator;

    public ComplicationSlot(final int id, final String name, final int titleResId, final Creator creator) {
        this.id = id;
        this.name = name;
        this.titleResId = titleResId;
        this.creator = creator;
    }

    public static class IdComparator implements Comparator<ComplicationSlot> {
        @Override
        public int compare(final ComplicationSlot o1, final ComplicationSlot o2) {
            // Orders by id only, ascending. titleResId and name are ignored, and a null slot
            // throws.
            return Integer.compare(o1.id, o2.id);
        }
    }
}
