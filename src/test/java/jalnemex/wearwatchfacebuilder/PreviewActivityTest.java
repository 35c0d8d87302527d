/*
 * Tests PreviewActivity with a saved one-layer face whose horizontal position tracks the hour of
 * the drawn time, so the colour at a computed pixel shows which time the preview used. The test
 * saves the face through WatchfaceManager, opens the activity with its id, draws the preview with
 * draw, then sets a time and dates through dialogs, turns dim on and checks each change on a fresh
 * bitmap. It then sends the face to the watch and waits for delivery, and checks that the edit
 * button forwards the id. Native graphics mode makes getPixel read real rendering, not a blank
 * bitmap.
 */
package jalnemex.wearwatchfacebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import app.watchface.layer.props.LayerPropDefs;
import app.watchface2.Watchface;
import app.watchface2.Watchface2;

import com.google.android.gms.wearable.WearableNetwork;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jalnemex.shared.watchface.layer.ShapeLayer;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceManager;
import jalnemex.wearwatchfacebuilder.view.TimePicker;
import jalnemex.wearwatchfacebuilder.view.WatchfacePreviewView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {

    /** The view without its padding, drawn at 320 x 320. */
    public static Bitmap draw(View view) {
        // Removing the padding lets the content fill the whole 320 pixels, so the face's centre is
        // at pixel (160, 160).
        view.setPadding(0, 0, 0, 0);
        // EXACTLY specs force the size whatever the view's layout params say, and layout then
        // assigns its bounds before drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 320);
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static TimePicker findPicker(View view) {
        // Searches depth first and returns the first TimePicker in child order, or null when the
        // tree holds none.
        if (view instanceof TimePicker) return (TimePicker) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TimePicker found = findPicker(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Advances the main looper clock 150 ms after the click so work the activity posted in
        // that time runs before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private static String text(PreviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void previewDrawsAtNowPlusOffsetsInDimModeAndSendsAndEdits() throws Exception {
        // The manager gets the application context before the save below.
        WatchfaceManager.setAppContext(RuntimeEnvironment.getApplication());
        // A red 20x20 square whose x follows the hour of the drawn time; grey when dimmed.
        Watchface watchface = new Watchface();
        watchface.name = "Face";
        ShapeLayer square = new ShapeLayer();
        square.setProperty(LayerPropDefs.WIDTH, 20);
        square.setProperty(LayerPropDefs.HEIGHT, 20);
        square.setProperty(LayerPropDefs.POS_X, "{dh24}");
        square.setProperty(LayerPropDefs.COLOR, Color.RED);
        square.setProperty(LayerPropDefs.COLOR_DIM, Color.GRAY);
        watchface.replaceLayer(square);
        WatchfaceManager.saveWatchface(watchface);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("watchfaceid", watchface.id);
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        assertEquals("Face", activity.getSupportActionBar().getTitle().toString());
        WatchfacePreviewView preview = activity.findViewById(R.id.preview);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Layer coordinates count from the centre of the 320 pixel view, so at hour 9 pixel (169,
        // 160) must be red.
        assertEquals(Color.RED, draw(preview).getPixel(160 + hour, 160));

        activity.findViewById(R.id.preview_time).performClick();
        // Twelve hours away, so the square moves off its old spot; hour 15 gives 3 and hour 4
        // gives 16.
        int later = (hour + 12) % 24;
        TimePicker picker = findPicker(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        int[] hms = {later, 7, 30};
        // The TimePicker's first three children are used as hour, minute and second pickers, in
        // that order.
        for (int i = 0; i < 3; i++) ((NumberPicker) picker.getChildAt(i)).setValue(hms[i]);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Only the time fields change, so expected keeps today's date, and the MEDIUM format is
        // compared with the label text.
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, later);
        expected.set(Calendar.MINUTE, 7);
        expected.set(Calendar.SECOND, 30);
        assertEquals(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(expected.getTime()), text(activity, R.id.preview_time));
        Bitmap drawn = draw(preview);
        assertEquals(Color.RED, drawn.getPixel(160 + later, 160));
        // the watch's black screen is behind the layers, inside the round frame only
        assertEquals(Color.BLACK, drawn.getPixel(160 + hour, 160));
        // 0 is a fully transparent pixel: outside the round frame nothing is drawn.
        assertEquals(0, drawn.getPixel(2, 2));

        activity.findViewById(R.id.preview_date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Three days from today; expected now carries both the picked time and the new date.
        expected.add(Calendar.DATE, 3);
        datePicker.updateDate(expected.get(Calendar.YEAR), expected.get(Calendar.MONTH), expected.get(Calendar.DATE));
        ok(datePicker);
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(expected.getTime()), text(activity, R.id.preview_date));
        // a second pick counts from the date already shown
        activity.findViewById(R.id.preview_date).performClick();
        datePicker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Two more days on top of the three, five days from today, which the label must show.
        expected.add(Calendar.DATE, 2);
        datePicker.updateDate(expected.get(Calendar.YEAR), expected.get(Calendar.MONTH), expected.get(Calendar.DATE));
        ok(datePicker);
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(expected.getTime()), text(activity, R.id.preview_date));

        ((Switch) activity.findViewById(R.id.preview_dim)).setChecked(true);
        // With dim on, the layer takes its COLOR_DIM value, so the same spot turns grey.
        assertEquals(Color.GRAY, draw(preview).getPixel(160 + later, 160));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // After the 150 ms idle the label must hold digits followed by " ms".
        assertTrue(text(activity, R.id.preview_rendering_time).matches("\\d+ ms"));

        // The delivery count is read before the click, and awaitDelivered waits for exactly one
        // more.
        int delivered = WearableNetwork.delivered();
        activity.findViewById(R.id.btn_send_to_watch).performClick();
        // The confirmation dialog's title is checked, and the delivery below is awaited without
        // pressing any dialog button.
        assertEquals(activity.getString(R.string.dlg_confirm_send_to_watch_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(WearableNetwork.awaitDelivered(delivered + 1));
        // The received face is read back from the app's own files, and its id must be the one
        // sent.
        assertEquals(watchface.id, Watchface2.loadFromFile(activity, "CurrentWatchface.watchface").getModel().id);

        activity.findViewById(R.id.btn_edit_watchface).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The edit button opens EditWatchfaceActivity with the same "watchfaceid" extra the
        // preview was started with.
        assertEquals(EditWatchfaceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(watchface.id, started.getStringExtra("watchfaceid"));
    }
}
