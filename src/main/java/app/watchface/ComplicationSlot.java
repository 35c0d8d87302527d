package app.watchface;

import java.util.Comparator;

/**
 * Fields are public and mutable. Code that sorts or looks up slots by id sees any later change to
 * id.
 */
public class ComplicationSlot {

    public int id;
    public String name;
    public int order;
    public Creator creator;

    public ComplicationSlot(final int id, final String name, final int order, final Creator c) {
        this.id = id;
        this.name = name;
        this.order = order;
        this.creator = c;
    }

    public static class IdComparator implements Comparator<ComplicationSlot> {
        @Override
        public int compare(final ComplicationSlot o1, final ComplicationSlot o2) {
            // Orders by id only, ascending. order and name are ignored, and a null slot throws.
            return Integer.compare(o1.id, o2.id);
        }
    }
}
