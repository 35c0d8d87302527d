/*
 * Drives the layer editor in Robolectric against watchfaces saved by the helpers in
 * EditWatchfaceActivityTest. Each test finds property rows by their visible title, then presses
 * steppers, spinners, the colour dialog, the preview drag or the pickers. It then checks the raw
 * property on the same layer object the test created, and sometimes the copy stored on disk.
 * Expert mode is a shared preference, so expertMode has to run before the editor is built, because
 * that decides which rows appear. The static helpers here are reused by ExpressionActivityTest.
 */
package jalnemex.wearwatchfacebuilder;

import static jalnemex.wearwatchfacebuilder.EditWatchfaceActivityTest.layOut;
import static jalnemex.wearwatchfacebuilder.EditWatchfaceActivityTest.savedWatchface;
import static jalnemex.wearwatchfacebuilder.EditWatchfaceActivityTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.larswerkman.holocolorpicker.ColorPicker;

import app.watchface.WatchfaceUtils;
import app.watchface.layer.props.LayerPropDefs;
import app.watchface2.PaintStyle;
import app.watchface2.Watchface;
import jalnemex.shared.watchface.layer.ImageLayer;
import jalnemex.shared.watchface.layer.ShapeLayer;
import jalnemex.shared.watchface.layer.TextLayer;
import jalnemex.shared.watchface.layer.WatchfaceLayer;

@RunWith(RobolectricTestRunner.class)
public class EditLayerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Static so that callers holding a ready-made intent can open the editor, such as the intent
     * the layer list starts or one built in ExpressionActivityTest.
     */
    static EditLayerActivity openEditor(Intent intent) {
        return Robolectric.buildActivity(EditLayerActivity.class, intent).setup().get();
    }

    /**
     * The two extras name the saved watchface and the layer inside it. The editor finds the layer
     * through them, so the watchface must already be saved.
     */
    private EditLayerActivity openEditor(Watchface watchface, WatchfaceLayer layer) {
        return openEditor(new Intent(context, EditLayerActivity.class)
                .putExtra("watchfaceid", watchface.id).putExtra("layerid", layer.getId()));
    }

    /** The editor's visible rows by title. */
    static Map<String, View> rows(Activity editor) {
        // Lays the list out tall first, so rows further down are real children. Hidden rows are
        // skipped, so the key set shows only what the user can see. A repeated title would keep
        // the last row.
        RecyclerView list = layOut(editor.findViewById(R.id.properties));
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE)
                rows.put(((TextView) row.findViewById(R.id.lblListItemKey)).getText().toString(), row);
        }
        return rows;
    }

    /**
     * Reads the text a row shows for its current value.
     */
    private static String shown(Map<String, View> rows, String title) {
        return ((TextView) rows.get(title).findViewById(R.id.value)).getText().toString();
    }

    private static View editorView(Map<String, View> rows, String title) {
        // The editing widget (spinner, colour swatch, picker button) is the first child of the
        // row's value container.
        return ((ViewGroup) rows.get(title).findViewById(R.id.lblListItemValue)).getChildAt(0);
    }

    private void expertMode() {
        // commit writes at once, unlike apply, so the mode is stored before the next activity
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_edit_mode", "EXPERT").commit();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and meta state are 0. No ACTION_DOWN is sent, so the drag is made of MOVE and
        // UP events only.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void editorShowsTheSimpleRowsEditsRevertsAndSavesOrDiscards() throws Exception {
        // Goes from the layer list to the editor and back, with one save and one cancel.
        ShapeLayer shape = new ShapeLayer();
        Watchface watchface = savedWatchface(context, shape);
        EditWatchfaceActivity list = Robolectric.buildActivity(EditWatchfaceActivity.class,
                new Intent(context, EditWatchfaceActivity.class).putExtra("watchfaceid", watchface.id)).setup().get();
        list.openLayerEditor(shape);
        // The captured intent is used twice: to build the editor, and later to hand the editor's
        // result back to the list.
        Intent editorIntent = shadowOf(list).getNextStartedActivity();
        EditLayerActivity editor = openEditor(editorIntent);

        Map<String, View> rows = rows(editor);
        // Without expert mode only these eight rows are visible.
        assertEquals(Set.of("Position X", "Position Y", "Shape type", "Width", "Height", "Color", "Rotation",
                "Display mode"), rows.keySet());
        // A stepper press writes to the layer right away (0 to 1), and revert puts back the value
        // from when the editor opened.
        rows.get("Position X").findViewById(R.id.increment).performClick();
        assertEquals(1, shape.getPropertyRaw(LayerPropDefs.POS_X));
        editor.findViewById(R.id.revert_changes).performClick();
        assertEquals(0, shape.getPropertyRaw(LayerPropDefs.POS_X));

        // Dragging in the preview moves the layer by the same number of pixels.
        View preview = editor.findViewById(R.id.preview);
        // The expected 15 and -5 are the differences between the two move points (25-10 and 5-10).
        // The first move only sets where the drag starts.
        touch(preview, MotionEvent.ACTION_MOVE, 10, 10);
        touch(preview, MotionEvent.ACTION_MOVE, 25, 5);
        touch(preview, MotionEvent.ACTION_UP, 25, 5);
        assertEquals(15, shape.getPropertyRaw(LayerPropDefs.POS_X));
        assertEquals(-5, shape.getPropertyRaw(LayerPropDefs.POS_Y));

        // Saving finishes the editor with RESULT_OK. The list's handling of that result is what
        // writes 15 to disk.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(list).receiveResult(editorIntent, Activity.RESULT_OK, null);
        assertEquals(15, shape.getPropertyRaw(LayerPropDefs.POS_X));
        assertEquals(15, stored(context, watchface.id).get(0).getPropertyRaw(LayerPropDefs.POS_X));

        // Back leaves with RESULT_CANCELED, and the list discards the edit.
        editor = openEditor(editorIntent);
        rows(editor).get("Position X").findViewById(R.id.increment).performClick();
        editor.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        shadowOf(list).receiveResult(editorIntent, Activity.RESULT_CANCELED, null);
        assertEquals(15, shape.getPropertyRaw(LayerPropDefs.POS_X));
    }

    @Test
    public void expertModeShowsStrokeWidthOnlyForOutlines() {
        // Expert mode adds rows such as Opacity and Paint style. Stroke width stays hidden while
        // the paint style fills, and Id never shows.
        expertMode();
        ShapeLayer shape = new ShapeLayer();
        EditLayerActivity editor = openEditor(savedWatchface(context, shape), shape);
        Map<String, View> rows = rows(editor);
        assertTrue(rows.containsKey("Opacity"));
        assertFalse(rows.containsKey("Stroke width"));
        assertFalse(rows.containsKey("Id"));

        Spinner paintStyle = (Spinner) editorView(rows, "Paint style");
        // Spinner item 1 is "Outline", which stores PaintStyle.STROKE. Calling rows again lays the
        // list out anew, so the now-visible Stroke width row is picked up.
        assertEquals("Outline", paintStyle.getAdapter().getItem(1).toString());
        paintStyle.setSelection(1);
        assertEquals(PaintStyle.STROKE, shape.getPropertyRaw(LayerPropDefs.PAINT_STYLE));
        assertTrue(rows(editor).containsKey("Stroke width"));
    }

    @Test
    public void numbersStayWithinBoundsWhileHeldAndAspectLockRescalesTheOtherSide() {
        // Starts at 95, so holding the plus button for two seconds of idled looper time would pass
        // 100 unless the value stays within bounds.
        expertMode();
        ImageLayer image = new ImageLayer();
        image.setProperty(LayerPropDefs.OPACITY, 95);
        EditLayerActivity editor = openEditor(savedWatchface(context, image), image);
        View plus = rows(editor).get("Opacity").findViewById(R.id.increment);
        // A long click starts repeated increments. They run while the main looper advances and
        // stop on ACTION_UP.
        plus.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(plus, MotionEvent.ACTION_UP, 0, 0);
        // Both the stored value and the row's text have to stop at the upper bound.
        assertEquals(100, image.getPropertyRaw(LayerPropDefs.OPACITY));
        assertEquals("100", shown(rows(editor), "Opacity"));

        // One decrement on Width also changes Height, and the test expects it to read 319
        // afterwards in both the property and the row.
        rows(editor).get("Width").findViewById(R.id.decrement).performClick();
        assertEquals(319, image.getPropertyRaw(LayerPropDefs.HEIGHT));
        assertEquals("319", shown(rows(editor), "Height"));
    }

    @Test
    public void colourDialogWritesOnOkAndLeavesOnCancel() {
        // A fresh shape layer starts white (0xFFFFFFFF), which the final revert depends on.
        ShapeLayer shape = new ShapeLayer();
        EditLayerActivity editor = openEditor(savedWatchface(context, shape), shape);
        View swatch = editorView(rows(editor), "Color");

        // Typing "#00FF00" into the dialog's text field moves the picker to 0xFF00FF00, with alpha
        // full.
        swatch.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.colortext)).setText("#00FF00");
        assertEquals(0xFF00FF00, ((ColorPicker) dialog.findViewById(R.id.picker)).getColor());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the button click run before the property is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF00FF00, shape.getPropertyRaw(LayerPropDefs.COLOR));

        // Cancel after typing blue must leave the green from the first dialog.
        swatch.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.colortext)).setText("#0000FF");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF00FF00, shape.getPropertyRaw(LayerPropDefs.COLOR));

        // Revert goes back to the colour from before the dialog's edit.
        editor.findViewById(R.id.revert_changes).performClick();
        assertEquals(0xFFFFFFFF, shape.getPropertyRaw(LayerPropDefs.COLOR));
    }

    @Test
    public void pickedImageIsScaledToA320ShortSideAndAPickedFontGoesToTheFont() throws Exception {
        // A 640x480 PNG is picked for the image layer. Its short side, 480, is scaled to 320, a
        // factor of 2/3, so the width becomes 640*2/3 = 426.67, rounded to 427.
        ImageLayer image = new ImageLayer();
        TextLayer text = new TextLayer();
        Watchface watchface = savedWatchface(context, image, text);
        EditLayerActivity editor = openEditor(watchface, image);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] png = WatchfaceUtils.toPngBytes(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        // The shadow resolver returns these bytes for the picked URI. The supplier makes a new
        // stream each time it is opened.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        editorView(rows(editor), "Image").performClick();
        // Clicking the Image row starts a picker activity. Its result is faked with the registered
        // URI as data.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(427, image.getPropertyRaw(LayerPropDefs.WIDTH));
        assertEquals(320, image.getPropertyRaw(LayerPropDefs.HEIGHT));

        editor = openEditor(watchface, text);
        Uri font = Uri.parse("content://media/external/file/picked.ttf");
        // A five-byte font file is served for the picked font URI.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(font, () -> new ByteArrayInputStream(new byte[] {0, 1, 0, 0, 0}));
        Spinner fonts = (Spinner) editorView(rows(editor), "Font");
        // Selecting position 0 of the Font spinner starts the file picker. The bytes it returns
        // become the FONT property's resource, checked here by length only.
        fonts.setSelection(0);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(font));
        assertEquals(5, text.getPropertyByDef(LayerPropDefs.FONT).getResource().getData().length);
    }
}
