/*
 * Represents a font choice by display name and file path. The Typeface is loaded lazily from that
 * path on the first getTypeface call, or eagerly from an embedded resource that is first written
 * to the cache directory. Equality and hashing use only the path, so two entries with different
 * names but the same path count as one in list and set lookups. A load failure is logged and
 * leaves the typeface null, which getFontType reports as Unavailable.
 */
package app.watchface2;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Comparator;

/**
 * A selectable font: a display name and the path stored in a layer's FONT property. Entries are
 * equal when their paths are.
 */
public class FontEntry {
    private static final String TAG = FontEntry.class.getName();

    /** The platform default typeface; its name is also its path. */
    public static final FontEntry DEFAULT = new FontEntry("Default", "Default", Typeface.DEFAULT);

    public enum FontType { Typeface, Unavailable }

    private final String name;
    private final String path;
    /**
     * Not final: getTypeface fills it in on the first successful load and keeps it for later
     * calls.
     */
    private Typeface typeface;

    public FontEntry(String name, String path) {
        this(name, path, null);
    }

    public FontEntry(String name, String path, Typeface typeface) {
        this.name = name;
        this.path = path;
        this.typeface = typeface;
    }

    /**
     * A font embedded in the watchface: its bytes are written to the cache dir, where the
     * typeface is loaded from.
     */
    public FontEntry(Resource resource, Context context) {
        this.name = resource.getBaseName();
        // The file is named after the resource's file name inside the cache dir, so a second
        // resource with the same file name overwrites the first.
        File file = new File(context.getCacheDir(), resource.getFileName());
        this.path = file.getAbsolutePath();
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(resource.getData());
            out.close();
            // Runs only if the write succeeded. Any exception leaves typeface null while path
            // still names the file, so a later getTypeface retries if the file exists.
            this.typeface = Typeface.createFromFile(file);
        } catch (Exception e) {
            Log.w(TAG, "Font resource [" + name + "] can't be loaded.", e);
        }
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Typeface getTypeface() {
        // An entry with a null path or a missing file skips loading and returns whatever it
        // already holds; for example, DEFAULT keeps Typeface.DEFAULT.
        if (typeface == null && path != null && new File(path).isFile()) {
            try {
                typeface = Typeface.createFromFile(path);
            } catch (Exception e) {
                Log.w(TAG, "Font [" + path + "] can't be loaded.", e);
            }
        }
        return typeface;
    }

    public FontType getFontType() {
        return getTypeface() != null ? FontType.Typeface : FontType.Unavailable;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FontEntry && (path == null ? ((FontEntry) obj).path == null : path.equals(((FontEntry) obj).path));
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class FontEntryComparator implements Comparator<FontEntry> {
        @Override
        public int compare(FontEntry a, FontEntry b) {
            // Orders by name, ignoring case; two entries with the same name compare as 0 even when
            // their paths differ.
            return a.getName().compareToIgnoreCase(b.getName());
        }
    }
}
