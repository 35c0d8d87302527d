/*
 * Gathers stateless helpers used across the watchface code. They encode and decode bitmaps as PNG,
 * build the font list from the platform default and the app's font assets, read files and streams
 * whole, pick a bitmap sample size, and list saved watchface files.
 */
package app.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;

import app.watchface.time.WatchCalendar;
import app.watchface2.FontEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static helpers of the watchface library: files, bitmaps, fonts and the current time.
 */
public final class WatchfaceUtils {
    private static final String TAG = WatchfaceUtils.class.getName();
    /** Fonts the app ships, if any, lie in this assets folder. */
    private static final String FONT_ASSETS = "fonts";

    private WatchfaceUtils() {
    }

    public static WatchCalendar newCalendar() {
        return new WatchCalendar();
    }

    /** Replaces every character that is not safe in a file name with '_'. */
    public static String sanitizeFileName(String name) {
        // Example: "My Face!.watchface" becomes "My_Face_.watchface".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap decodeBitmap(byte[] bytes) {
        // A null array gives null. BitmapFactory also returns null for bytes it cannot decode.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The platform default plus the fonts in the app's font assets. */
    public static Collection<FontEntry> getFonts(Context context) {
        List<FontEntry> fonts = new ArrayList<>();
        // The platform default is always first, even when the assets cannot be read.
        fonts.add(FontEntry.DEFAULT);
        try {
            String[] files = context.getAssets().list(FONT_ASSETS);
            for (int i = 0; files != null && i < files.length; i++) {
                String path = FONT_ASSETS + "/" + files[i];
                // Only the last extension is dropped. For example, "Roboto.Bold.ttf" gets the name
                // "Roboto.Bold", and the path "fonts/Roboto.Bold.ttf".
                String name = files[i].contains(".") ? files[i].substring(0, files[i].lastIndexOf('.')) : files[i];
                fonts.add(new FontEntry(name, path, Typeface.createFromAsset(context.getAssets(), path)));
            }
        } catch (Exception e) {
            Log.w(TAG, "Font assets can't be listed.", e);
        }
        return fonts;
    }

    /** The known font stored under the given path, or null. */
    public static FontEntry getFont(Context context, String path) {
        // Each call lists the assets again and creates every Typeface anew before it compares
        // paths.
        for (FontEntry font : getFonts(context)) {
            if (font.getPath().equals(path)) return font;
        }
        return null;
    }

    public static String readTextFile(String path) throws IOException {
        // The bytes are decoded as UTF-8.
        return new String(readBytes(new File(path)), StandardCharsets.UTF_8);
    }

    public static byte[] readBytes(File file) throws IOException {
        // readStream closes the FileInputStream, even when reading fails.
        return readStream(new FileInputStream(file));
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The largest power of two that keeps both sides at least as large as requested. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Needs outWidth and outHeight already filled in, such as from a bounds-only decode.
        // Example: 4000x3000 with a request of 1000x700 tries 2 (2000x1500), then 4 (1000x750),
        // and stops at 8 (500 is less than 1000), so it returns 4.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** The watchface files in the app's private files dir, without the temporary download. */
    public static String[] listWatchfaceFiles(Context context) {
        List<String> files = new ArrayList<>();
        for (String file : context.fileList()) {
            // Only names ending in ".watchface" are kept, and the fixed download name is left out.
            if (file.endsWith(".watchface") && !file.equals("download.watchface")) files.add(file);
        }
        return files.toArray(new String[0]);
    }
}
