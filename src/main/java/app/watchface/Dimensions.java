/*
 * Holds a fixed width and height pair with value equality, a matching hash code and a text form
 * such as 320x240.
 */
package app.watchface;

public final class Dimensions {

    private final int width;
    private final int height;

    public Dimensions(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    @Override
    public boolean equals(final Object d) {
        boolean equal = false;
        // Equal only to another Dimensions with the same width and height; null or any other type
        // gives false.
        if(d == null) {
            return false;
        } else if(this == d) {
            equal = true;
        } else if(d instanceof Dimensions) {
            Dimensions other = (Dimensions) d;
            if(this.width == other.width && this.height == other.height) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Width is rotated by 16 bits before the XOR with height, so swapped sizes usually hash
        // apart: 320x240 gives 20971760, while 240x320 gives 15728960.
        return this.height ^ ((this.width << 16) | (this.width >>> 16));
    }

    @Override
    public String toString() {
        return this.width + "x" + this.height;
    }
}
