/*
 * Checks that the file browser lists the app's private files in sorted order with an icon chosen
 * by extension, opens a file through the app's content provider, and deletes a file from both
 * storage and the list. Three files are written first, each holding its own name as bytes. This
 * lets the bytes read back through the provider be compared with the file name. The rows are read
 * in their laid-out order, so child index i matches position i of the expected sorted names.
 */
package jalnemex.wearwatchfacebuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.watchface.WatchfaceUtils;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseFilesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsSortedFilesWithIconsOpensThemThroughTheProviderAndDeletes() throws Exception {
        // Deliberately unsorted and mixed in case, so the list has to reorder them.
        String[] names = {"b.watchface", "a.png", "C.txt"};
        for (String name : names) {
            try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
                out.write(name.getBytes());
            }
        }
        BrowseFilesActivity activity = Robolectric.buildActivity(BrowseFilesActivity.class).setup().get();
        // Runs any work posted to the main thread, so the rows exist before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView files = activity.findViewById(R.id.files);

        // Plain String ordering puts uppercase before lowercase ('C' is 0x43, 'a' is 0x61), so
        // "C.txt" comes before "a.png".
        String[] sorted = {"C.txt", "a.png", "b.watchface"};
        // Icons in the same order as sorted: .txt gets the unknown icon, .png the image icon and
        // .watchface the watch icon.
        int[] icons = {R.drawable.file_unknown, R.drawable.file_image, R.drawable.file_watch};
        assertEquals(3, files.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = files.getChildAt(i);
            assertEquals(sorted[i], ((TextView) row.findViewById(R.id.file_name)).getText().toString());
            BitmapDrawable icon = (BitmapDrawable) ((ImageView) row.findViewById(R.id.file_icon)).getDrawable();
            // sameAs compares pixels, which needs the NATIVE graphics mode set on the class. The
            // file name is the failure message, so a failure shows which row has the wrong icon.
            assertTrue(sorted[i], icon.getBitmap().sameAs(((BitmapDrawable) app.getDrawable(icons[i])).getBitmap()));
        }

        // Row 2 is "b.watchface".
        files.getChildAt(2).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI is the provider authority followed directly by the file's absolute path.
        assertEquals("content://jalnemex.wearwatchfacebuilder" + app.getFileStreamPath("b.watchface").getAbsolutePath(), view.getDataString());
        assertArrayEquals("b.watchface".getBytes(), WatchfaceUtils.readStream(app.getContentResolver().openInputStream(view.getData())));

        // Row 1 is "a.png". Its delete button has to remove the file from disk and the row from
        // the adapter.
        files.getChildAt(1).findViewById(R.id.file_delete).performClick();
        assertEquals(Arrays.asList("C.txt", "b.watchface"), Arrays.asList(sortedFileList()));
        assertEquals(2, files.getAdapter().getItemCount());
    }

    /**
     * fileList gives no fixed order, so the names are sorted before they are compared with an
     * ordered list.
     */
    private String[] sortedFileList() {
        String[] list = app.fileList();
        Arrays.sort(list);
        return list;
    }
}
