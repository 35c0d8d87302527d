/*
 * Robolectric tests of WatchfaceListFragment, the grid of the user's own watchfaces. Each test
 * saves watchfaces through WatchfaceManager, opens the fragment in a bare AppCompatActivity and
 * drives it through the option menu, the cards' context menus and the dialogs they raise.
 * restart() empties the manager's static cache, so later reads show what was written to disk
 * rather than what is held in memory. The checks cover card contents and preview, adding a blank
 * or template watchface under the free limit, rename and delete with their files, and
 * premium-gated export and import.
 */
package jalnemex.wearwatchfacebuilder.browse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.watchface.layer.props.LayerPropDefs;
import app.watchface2.Watchface;
import app.watchface2.Watchface2;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jalnemex.shared.watchface.layer.ShapeLayer;
import jalnemex.wearwatchfacebuilder.EditWatchfaceActivity;
import jalnemex.wearwatchfacebuilder.PreviewActivity;
import jalnemex.wearwatchfacebuilder.PreviewActivityTest;
import jalnemex.wearwatchfacebuilder.R;
import jalnemex.wearwatchfacebuilder.utils.AppPreferences;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchfaceListFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppCompatActivity activity;

    /** As after a start: the manager's cache is read again from the files. */
    private void restart() throws Exception {
        Field cache = WatchfaceManager.class.getDeclaredField("watchfaces");
        cache.setAccessible(true);
        // A null receiver works because the field is static.
        cache.set(null, null);
        WatchfaceManager.setAppContext(app);
    }

    @Before
    public void setUp() throws Exception {
        restart();
    }

    /**
     * Returns the in-memory object. Callers that need the copy read back from disk call restart()
     * afterwards.
     */
    private static Watchface saved(String name) {
        Watchface w = new Watchface();
        w.name = name;
        // a white 100 x 100 square in the middle of the 320 x 320 face
        ShapeLayer square = new ShapeLayer();
        square.setProperty(LayerPropDefs.WIDTH, 100);
        square.setProperty(LayerPropDefs.HEIGHT, 100);
        w.replaceLayer(square);
        WatchfaceManager.saveWatchface(w);
        return w;
    }

    private void open() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WatchfaceListFragment()).commitNow();
        // Idling lets any work the fragment posted on the main looper finish before the test reads
        // the grid.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GridView grid() {
        return activity.findViewById(R.id.gridview);
    }

    private View card(int position) {
        // Builds a new, detached card view on every call. It does not return the view the grid
        // itself shows.
        return grid().getAdapter().getView(position, null, grid());
    }

    /**
     * Tests use id 0 to rename, 1 to delete and 3 to export.
     */
    private void contextItem(View card, int id) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        card.findViewById(R.id.cardMenu).createContextMenu(menu);
        menu.performIdentifierAction(id, 0);
    }

    private static AlertDialog dialog() {
        // Returns whichever AlertDialog was shown last, so each call must follow the action that
        // raises the wanted dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickOk() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posted, such as saving or deleting files.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPremiumDialog() {
        assertEquals(app.getString(R.string.dlg_no_premium_title), shadowOf(dialog()).getTitle().toString());
    }

    private void assertEditorOpened(Watchface w) {
        // getNextStartedActivity consumes the intent, so each call checks the next activity
        // started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditWatchfaceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(w.id, started.getStringExtra("watchfaceid"));
    }

    private static Bitmap drawnIcon(View card) {
        return PreviewActivityTest.draw(card.findViewById(R.id.watchface_icon));
    }

    private static Bitmap bitmapOf(ImageView view) {
        // Throws ClassCastException if the view's drawable is not a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void gridShowsNameFrameAndPreviewAndATapOpensThePreview() throws Exception {
        Watchface w = saved("Mine");
        // The grid then lists the watchface read back from disk, not the object that saved it.
        restart();
        // commit() writes synchronously, so the fragment sees the square watch type when it opens;
        // that picks the mockup_square frame compared below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_watch_type", "SQUARE").commit();
        open();

        assertEquals(1, grid().getCount());
        View card = card(0);
        assertEquals("Mine", ((TextView) card.findViewById(R.id.watchface_name)).getText().toString());
        Bitmap square = ((BitmapDrawable) app.getDrawable(R.drawable.mockup_square)).getBitmap();
        assertTrue(bitmapOf(card.findViewById(R.id.watchface_frame)).sameAs(square));
        Bitmap icon = drawnIcon(card);
        // The square spans 110 to 210 on a 320-pixel face, so (160, 160) lies inside it and is
        // white, while (2, 2) lies outside and shows the black background.
        assertEquals(0xFFFFFFFF, icon.getPixel(160, 160));
        assertEquals(0xFF000000, icon.getPixel(2, 2));

        // the tap unloads the other, loaded, watchface
        Watchface other = saved("Other");
        // Position 0 and id 0 stand for the single card.
        grid().performItemClick(card, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(w.id, started.getStringExtra("watchfaceid"));
        assertFalse(other.isLoaded());
    }

    @Test
    public void addBlankWatchfaceThenTheFreeLimitAsksForPremium() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.action_add);
        // Item 0 of the add dialog is the blank watchface; item 1 opens the template list.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(1, grid().getCount());
        Watchface w = (Watchface) grid().getItemAtPosition(0);
        assertEditorOpened(w);

        // With one watchface already saved, a second add is refused with the premium dialog and
        // the grid stays at one.
        shadowOf(activity).clickMenuItem(R.id.action_add);
        assertPremiumDialog();
        assertEquals(1, grid().getCount());
        restart();
        // After restart the blank watchface is still there, so it was saved at the first add.
        assertEquals(w.id, WatchfaceManager.getAllWatchfaces().get(0).id);
    }

    @Test
    public void templatesAreListedAndAPickedOneIsSavedAsACopy() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.action_add);
        shadowOf(dialog()).clickOnItem(1);
        ListView list = dialog().findViewById(R.id.watchface_template_list);
        int[] labels = {R.string.tmpl_watchface_analog_watch, R.string.tmpl_watchface_digital_watch,
                R.string.tmpl_watchface_photo_watch, R.string.tmpl_watchface_photo_analog_watch};
        assertEquals(labels.length, list.getCount());
        for (int i = 0; i < labels.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(app.getString(labels[i]), ((TextView) row.findViewById(R.id.watchface_template_name)).getText().toString());
            assertEquals(320, bitmapOf(row.findViewById(R.id.watchface_template_preview)).getWidth());
        }

        // Position 1 is the digital template, the second label above.
        list.performItemClick(null, 1, 1);
        Watchface copy = (Watchface) grid().getItemAtPosition(0);
        // The template asset is loaded only to learn its id. The copy must get a new id but keep
        // the template's three layers.
        String templateId = Watchface2.load(app, app.getAssets().open("template/watchface/digital_watch.watchface")).getModel().id;
        assertNotEquals(templateId, copy.id);
        assertEquals(3, copy.getLayers().size());
        assertEditorOpened(copy);
        restart();
        assertEquals(copy.id, WatchfaceManager.getAllWatchfaces().get(0).id);
    }

    @Test
    public void renameKeepsTheContentAndDeleteRemovesFileAndPreview() throws Exception {
        Watchface w = saved("Old");
        restart();
        open();
        View card = card(0);
        Bitmap before = drawnIcon(card);
        contextItem(card, 0);
        ((EditText) dialog().findViewById(R.id.layer_name)).setText("New");
        clickOk();
        // A rename leaves the preview as it was.
        assertTrue(drawnIcon(card(0)).sameAs(before));
        String file = "New-" + w.id + ".watchface";
        String[] files = app.fileList();
        Arrays.sort(files);
        // Files are named name-id.watchface with a .png preview beside them. After sorting, the
        // .watchface name comes first as a prefix of the other. Exactly these two files means
        // nothing named after "Old" is left.
        assertArrayEquals(new String[]{file, file + ".png"}, files);
        restart();
        Watchface renamed = WatchfaceManager.getWatchface(w.id);
        // The layers are checked after reloadWatchface, so name and the one square layer are read
        // from the renamed file.
        WatchfaceManager.reloadWatchface(renamed);
        assertEquals("New", renamed.name);
        assertEquals(1, renamed.getLayers().size());

        // Uses the card built before the rename.
        contextItem(card, 1);
        assertEquals(0, grid().getCount());
        // Deleting removes both the watchface file and its .png.
        assertEquals(0, app.fileList().length);
    }

    @Test
    public void exportAndImportNeedPremiumAndRoundTrip() throws Exception {
        Watchface w = saved("Exported");
        open();
        contextItem(card(0), 3);
        assertPremiumDialog();
        shadowOf(activity).clickMenuItem(R.id.action_import);
        assertPremiumDialog();
        // Without premium the import never opens a picker.
        assertNull(shadowOf(activity).getNextStartedActivity());

        AppPreferences.setHasPremium(app, true);
        contextItem(card(0), 3);
        // Confirms the export dialog.
        clickOk();
        File exported = new File(Environment.getExternalStorageDirectory(), "Exported.watchface");
        // The export is a byte-for-byte copy of the internal file, named after the watchface, in
        // external storage.
        assertArrayEquals(Files.readAllBytes(app.getFileStreamPath("Exported-" + w.id + ".watchface").toPath()), Files.readAllBytes(exported.toPath()));

        shadowOf(activity).clickMenuItem(R.id.action_import);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The authority is the app's package with the exported file's absolute path appended.
        Uri uri = Uri.parse("content://jalnemex.wearwatchfacebuilder" + exported.getAbsolutePath());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(2, grid().getCount());
        Watchface imported = (Watchface) grid().getItemAtPosition(0);
        assertEquals("Exported", imported.name);
        // Import keeps the name but gives a new id, so the original and the import sit side by
        // side.
        assertNotEquals(w.id, imported.id);
        assertNotNull(WatchfaceManager.getWatchface(imported.id));
    }
}
