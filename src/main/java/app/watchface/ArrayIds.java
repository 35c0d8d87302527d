/*
 * Holds the int IDs of two string arrays of number words, so code can name those resources as
 * constants.
 */
package app.watchface;

/**
 * Constant int IDs of string arrays, kept like {@link ResourceIds}: res/values/public.xml pins each
 * name to its number.
 */
public final class ArrayIds {
    /** Number words zero to twenty. */
    public static final int tag_dht_value=2130903040;

    /** Tens words; index 2 is "twenty". */
    public static final int tag_dht_value_ten=2130903041;

    private ArrayIds() {
    }
}
