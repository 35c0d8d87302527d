/*
 * Tests the layer list screen and holds helpers the other editor tests reuse. savedWatchface
 * builds and saves a watchface from given layers, stored reads the layers back from disk by id,
 * and layOut forces a RecyclerView to bind all its rows. The tests add layers from both tabs of
 * the add dialog, then copy, rename and delete rows. They also drag a row to a new place and check
 * that the disk copy changes only once the drag is dropped. Each add or copy must open the layer
 * editor on the new layer, which openedLayerId checks by taking the next started intent.
 */
package jalnemex.wearwatchfacebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import app.watchface.WatchfaceUtils;
import app.watchface.layer.props.LayerPropDefs;
import app.watchface2.Watchface;
import app.watchface2.Watchface2;
import jalnemex.shared.watchface.layer.ImageLayer;
import jalnemex.shared.watchface.layer.ShapeLayer;
import jalnemex.shared.watchface.layer.TextLayer;
import jalnemex.shared.watchface.layer.WatchfaceLayer;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceManager;

@RunWith(RobolectricTestRunner.class)
public class EditWatchfaceActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A saved watchface holding the given layers, named "L0", "L1", ... */
    static Watchface savedWatchface(Context context, WatchfaceLayer... layers) {
        // The manager gets the context before the save that follows.
        WatchfaceManager.setAppContext(context);
        Watchface watchface = new Watchface();
        for (int i = 0; i < layers.length; i++) {
            layers[i].setProperty(LayerPropDefs.NAME, "L" + i);
            // Layers are added in argument order, so layer i is named "Li" and sits at index i.
            watchface.replaceLayer(layers[i]);
        }
        // As after the list's save, the layers hold no unsaved change.
        watchface.applyChanges();
        WatchfaceManager.saveWatchface(watchface);
        return watchface;
    }

    /** The layers of the watchface as stored on disk. */
    static List<WatchfaceLayer> stored(Context context, String id) throws Exception {
        // Loads each watchface file in turn and matches it by model id. reload has to run before
        // the layers are read. Returns null when no file holds the id.
        for (String file : WatchfaceUtils.listWatchfaceFiles(context)) {
            Watchface2 stored = Watchface2.loadFromFile(context, file);
            if (!stored.getModel().id.equals(id)) continue;
            stored.reload(context);
            return stored.getModel().getLayers();
        }
        return null;
    }

    private List<String> storedNames(String id) throws Exception {
        List<String> names = new ArrayList<>();
        for (WatchfaceLayer layer : stored(context, id)) names.add(layer.getName());
        return names;
    }

    /** Lays a list out tall enough to hold all its rows. */
    static RecyclerView layOut(RecyclerView list) {
        // Idles first so posted adapter updates land. It then measures and lays out the list at a
        // fixed 480x4000, tall enough that every row in these tests is bound.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static View row(EditWatchfaceActivity activity, int position) {
        // findViewHolderForAdapterPosition only finds rows that are laid out, hence layOut first.
        return layOut(activity.findViewById(R.id.list_layer)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The add dialog's pager holds one ListView per tab. They are told apart by the type of their
     * first item: CharSequence for the layer type names, WatchfaceLayer for the templates.
     */
    private static ListView page(ViewPager pager, Class<?> itemType) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i);
            if (itemType.isInstance(list.getItemAtPosition(0))) return list;
        }
        throw new AssertionError("no page of " + itemType);
    }

    private static String openedLayerId(EditWatchfaceActivity activity) {
        // Takes the next queued started intent, so each call uses up one start.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditLayerActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("layerid");
    }

    private EditWatchfaceActivity open(Watchface watchface) {
        return Robolectric.buildActivity(EditWatchfaceActivity.class,
                new Intent(context, EditWatchfaceActivity.class).putExtra("watchfaceid", watchface.id)).setup().get();
    }

    private static ViewPager addDialogPager(EditWatchfaceActivity activity) {
        // Opening the menu item shows the add dialog. Idling makes sure it is showing before the
        // latest dialog is fetched.
        shadowOf(activity).clickMenuItem(R.id.action_add);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.viewpager);
    }

    @Test
    public void layerListAddsFromBothTabsCopiesRenamesAndDeletes() throws Exception {
        Watchface watchface = savedWatchface(context, new TextLayer());
        EditWatchfaceActivity activity = open(watchface);
        assertEquals("L0", ((TextView) row(activity, 0).findViewById(R.id.layer_name)).getText().toString());

        // Type 0 adds an ImageLayer after the existing text layer, at index 1, and opens the
        // editor on it.
        ListView types = page(addDialogPager(activity), CharSequence.class);
        types.performItemClick(null, 0, 0);
        assertEquals(ImageLayer.class, watchface.getLayers().get(1).getClass());
        assertEquals(watchface.getLayers().get(1).getId(), openedLayerId(activity));

        // The template tab, chosen by tapping its title: the hour hand.
        ViewPager pager = addDialogPager(activity);
        ((ViewGroup) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sliding_tabs)).getChildAt(0))
                .getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        ListView templates = page(pager, WatchfaceLayer.class);
        // Four templates. Index 1 is the hour hand, whose rotation is the expression "{drh}".
        assertEquals(4, templates.getCount());
        templates.performItemClick(null, 1, 0);
        WatchfaceLayer hand = watchface.getLayers().get(2);
        assertEquals("Hour hand", hand.getName());
        assertEquals("{drh}", hand.getPropertyRaw(LayerPropDefs.ROTATION));
        assertEquals(hand.getId(), openedLayerId(activity));

        // Copying row 0 appends "L0 (copy)" with its own id at the end, index 3, and opens the
        // editor on it.
        row(activity, 0).findViewById(R.id.layer_copy).performClick();
        WatchfaceLayer copy = watchface.getLayers().get(3);
        assertEquals("L0 (copy)", copy.getName());
        assertNotEquals(watchface.getLayers().get(0).getId(), copy.getId());
        assertEquals(copy.getId(), openedLayerId(activity));

        // Row 1 is the image layer added earlier.
        row(activity, 1).findViewById(R.id.layer_rename).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.layer_name)).setText("Photo");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After L0 is deleted, the disk shows the rename and the deletion, and the remaining three
        // layers keep their order.
        row(activity, 0).findViewById(R.id.layer_delete).performClick();
        assertEquals(List.of("Photo", "Hour hand", "L0 (copy)"), storedNames(watchface.id));
        assertEquals("Photo", ((TextView) row(activity, 0).findViewById(R.id.layer_name)).getText().toString());
    }

    @Test
    public void dragReordersRowsAndSavesOnceWhenDropped() throws Exception {
        // overLast is one pixel below the top of the last row, so the drag point is over the third
        // row.
        Watchface watchface = savedWatchface(context, new TextLayer(), new ShapeLayer(), new ImageLayer());
        EditWatchfaceActivity activity = open(watchface);
        RecyclerView list = activity.findViewById(R.id.list_layer);
        float overLast = row(activity, 2).getY() + 1;

        // While dragging, L0 already moves to index 2 in memory, but the stored order stays L0,
        // L1, L2.
        row(activity, 0).performLongClick();
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setY(overLast).build());
        assertEquals("L0", watchface.getLayers().get(2).getName());
        assertEquals(List.of("L0", "L1", "L2"), storedNames(watchface.id));

        // Only after drop and drag end does the stored order become L1, L2, L0.
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setY(overLast).build());
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        assertEquals(List.of("L1", "L2", "L0"), storedNames(watchface.id));
    }
}
