/*
 * A content provider that serves only file reads. openFile treats the URI path as a filesystem
 * path and returns a read-only descriptor. query, getType and insert return null, delete and
 * update return 0, and onCreate returns false.
 */
package jalnemex.wearwatchfacebuilder.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.util.Objects;

public class PrivateFilesContentProvider extends ContentProvider {

    private static final String TAG = PrivateFilesContentProvider.class.getCanonicalName();

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Stays null when opening fails, so the caller gets null and not an exception.
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            // A URI with no path makes requireNonNull throw; the catch below logs it and null is
            // returned.
            File file = new File(Objects.requireNonNull(uri.getPath()));
            Log.i(TAG, "openFile: access private file [" + file.getAbsolutePath() + "].");
            // The requested mode is ignored; the file is always opened read-only.
            parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            Log.w(TAG, "openFile: Error open private file.", e);
        }

        // Return the ParcelFileDescriptor
        return parcelFileDescriptor;
    }


}
