/*
 * Edits the layer list of one watchface, loaded by the id in the launching intent. The layers
 * appear in a drag-and-drop RecyclerView whose adapter is handed the list from getLayers.
 * Reorders, deletions, renames and copies change the watchface and are saved through
 * WatchfaceManager.saveWatchface. Edits other than a reorder also refresh the list with
 * notifyDataSetChanged. Tapping a row or copying a layer opens EditLayerActivity with request code
 * 1; onActivityResult then applies or discards the watchface's pending changes depending on the
 * result code. A long press starts a drag, and the new order is saved once the drag finishes.
 */
package jalnemex.wearwatchfacebuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.watchface.WatchfaceUtils;
import app.watchface2.Watchface;
import app.watchface.layer.props.LayerPropDefs;

import draglist.recycler.adapter.DragDropAdapter;
import draglist.recycler.adapter.TouchPointShadowBuilder;

import java.util.List;

import jalnemex.shared.watchface.layer.WatchfaceLayer;
import jalnemex.wearwatchfacebuilder.utils.AddLayerDialog;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceManager;
import jalnemex.wearwatchfacebuilder.view.WatchfacePreviewView;

public class EditWatchfaceActivity extends AppCompatActivity
{
    private final static String TAG = EditWatchfaceActivity.class.getCanonicalName();

    /**
     * Assigned in onCreate; every handler below assumes it is already set.
     */
    private Watchface watchface;
    private RecyclerView layerList;
    /**
     * Kept as a field so the dialog and button handlers can refresh the list after they change the
     * watchface.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Swaps the layer into the watchface with replaceLayer, saves, and then refreshes the list.
     * Saving after the change means the stored watchface includes it.
     */
    public void updateLayer(WatchfaceLayer layer) {
        this.watchface.replaceLayer(layer);

        WatchfaceManager.saveWatchface(this.watchface);

        adapter.notifyDataSetChanged();
    }

    /**
     * Only the watchface id and layer id go into the intent, as string extras, so the editor must
     * look both up again. Request code 1 matches the single case handled in onActivityResult.
     */
    public void openLayerEditor(WatchfaceLayer layer) {

        Intent editorIntent = new Intent(EditWatchfaceActivity.this, EditLayerActivity.class);
        editorIntent.putExtra("watchfaceid", watchface.id);
        editorIntent.putExtra("layerid", layer.getId());

        startActivityForResult(editorIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 is handled. RESULT_OK applies the pending changes, and any other
        // code, including a cancel, discards them. The list is refreshed either way, since names
        // and previews may differ afterwards.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    watchface.applyChanges();
                    Log.i(TAG, "onActivityResult: Changes for watchface " + watchface + " successfully applied.");
                } else {
                    watchface.discardChanges();
                    Log.i(TAG, "onActivityResult: Changes for watchface " + watchface + " discarded.");
                }
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_watchface);

        Intent intent = getIntent();
        String watchface_id = intent.getStringExtra("watchfaceid");
        // The watchface comes from WatchfaceManager by id, and this activity is attached as its
        // context before anything else uses it.
        watchface = WatchfaceManager.getWatchface(watchface_id);
        watchface.setContext(this);

        // Opening the editor stamps the watchface's modified time with a fresh calendar.
        watchface.setModifiedTime(WatchfaceUtils.newCalendar());

        layerList = findViewById(R.id.list_layer);
        layerList.setHasFixedSize(true);
        layerList.setLayoutManager(new LinearLayoutManager(this));

        // Row clicks and button handlers read layers through watchface.getLayers() by position,
        // while onItemMove reorders the adapter's layers reference. Both are expected to address
        // the same order.
        adapter = new LayerListAdapter(layerList, watchface.getLayers());
        layerList.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_edit_watchface, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Only the add action is handled here; any other item goes to the superclass.
        if (id == R.id.action_add) {

            AddLayerDialog dialog = new AddLayerDialog(this);
            dialog.showAddLayerDialog();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class LayerListAdapter extends DragDropAdapter<LayerListAdapter.LayerViewHolder>
    {
        private final List<WatchfaceLayer> layers;

        public LayerListAdapter(RecyclerView recyclerView,
                                List<WatchfaceLayer> layers)
        {
            super(recyclerView);
            this.layers = layers;
        }

        @Override
        public int getItemCount() {
            return layers.size();
        }

        /**
         * Maps an id produced by getItemId back to a position with a linear scan. A null entry
         * matches id 0, and the first layer whose hashCode equals the id wins. NO_POSITION is
         * returned when nothing matches.
         */
        @Override
        public int findPosition(long id) {
            for (int i = 0; i < this.layers.size(); i++) {
                if (this.layers.get(i) == null && id == 0) {
                    return i;
                } else if (this.layers.get(i).hashCode() == id) {
                    return i;
                }
            }
            return RecyclerView.NO_POSITION;
        }

        /**
         * The id is the layer's hashCode, or 0 for a null entry. Two layers with equal hash codes
         * share an id, and findPosition then reports the first one.
         */
        @Override
        public long getItemId(int position) {
            if (this.layers.get(position) == null) {
                return 0;
            }
            return this.layers.get(position).hashCode();
        }

        @Override
        public LayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_layer, parent, false);
            LayerViewHolder vh = new LayerViewHolder(this, v);

            v.setOnClickListener(vh);
            v.setOnLongClickListener(vh);

            return vh;
        }

        @Override
        public void onBindViewHolder(LayerViewHolder holder, int position) {
            // The bind position is captured for the listeners below. At click time they re-read
            // the layer from watchface.getLayers() at that position.
            final int pos = position;

            WatchfaceLayer layer = this.layers.get(position);

            TextView nameView = holder.itemView.findViewById(R.id.layer_name);
            WatchfacePreviewView layerView = holder.itemView.findViewById(R.id.layer_icon);

            nameView.setText(layer.getName());

            layerView.applyWatchface(watchface, layer, true);
            layerView.setVisibility(View.VISIBLE);

            ImageView copyBtn = holder.itemView.findViewById(R.id.layer_copy);
            copyBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    WatchfaceLayer layer = watchface.getLayers().get(pos);

                    try {
                        WatchfaceLayer layerCopy = layer.copy();

                        // The copy's new name comes from a string resource, with the original name
                        // as its format argument.
                        layerCopy.setProperty(LayerPropDefs.NAME, v.getContext().getString(R.string.layer_copy_name, layerCopy.getName()));

                        // The copy goes through updateLayer, which saves and refreshes, and is
                        // then opened straight in the layer editor.
                        updateLayer(layerCopy);

                        openLayerEditor(layerCopy);
                    }
                    catch (Exception e) {
                        Log.w(TAG, "onClick: Error creating copy of layer.", e);
                        Toast.makeText(v.getContext(), R.string.error_copy_layer, Toast.LENGTH_LONG).show();
                    }
                }
            });

            ImageView renameBtn = holder.itemView.findViewById(R.id.layer_rename);
            renameBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final WatchfaceLayer layer = watchface.getLayers().get(pos);

                    LayoutInflater inflater = getLayoutInflater();

                    AlertDialog.Builder builder = new AlertDialog.Builder(EditWatchfaceActivity.this);

                    // Set other dialog properties
                    builder.setTitle(R.string.dlg_rename_layer_title);

                    // Inflated with no parent because the dialog supplies the container through
                    // setView.
                    final View dialogView = inflater.inflate(R.layout.dialog_rename, null);
                    ((EditText)dialogView.findViewById(R.id.layer_name)).setText(layer.getName());
                    ((EditText)dialogView.findViewById(R.id.layer_name)).setHint(R.string.dlg_rename_layer_hint);
                    builder.setView(dialogView);

                    // Set the action buttons
                    builder.setNegativeButton(R.string.dlg_rename_btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    builder.setPositiveButton(R.string.dlg_rename_btn_rename, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // The new name is written straight onto the layer object read when the
                            // button was tapped. The watchface is then saved and the list redrawn.
                            layer.setProperty(LayerPropDefs.NAME, ((EditText)dialogView.findViewById(R.id.layer_name)).getText().toString());

                            WatchfaceManager.saveWatchface(watchface);

                            adapter.notifyDataSetChanged();
                        }
                    });

                    builder.create().show();
                }
            });

            ImageView deleteBtn = holder.itemView.findViewById(R.id.layer_delete);
            deleteBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    WatchfaceLayer layer = watchface.getLayers().get(pos);
                    // Removes the layer by object rather than by index.
                    watchface.getLayers().remove(layer);

                    WatchfaceManager.saveWatchface(watchface);

                    adapter.notifyDataSetChanged();
                }
            });

            // The row of the layer being dragged is made invisible rather than gone, so it keeps
            // its space while only the drag shadow shows. The match uses getDraggingId against
            // this row's item id.
            holder.itemView.setVisibility(getDraggingId() == getItemId(position) ? View.INVISIBLE : View.VISIBLE);
            holder.itemView.postInvalidate();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Removes the item at fromPosition and inserts it at toPosition. For example, [A,B,C]
            // moved from 0 to 2 becomes [B,C] and then [B,C,A]. Nothing is saved per step; saving
            // waits for onDragFinished.
            this.layers.add(toPosition, this.layers.remove(fromPosition));
            return true;
        }

        @Override
        public void onDragFinished()
        {
            // Persists the order once per drag instead of on every intermediate move.
            WatchfaceManager.saveWatchface(watchface);
        }

        class LayerViewHolder extends DragDropAdapter.DragViewHolder implements
                View.OnClickListener, View.OnLongClickListener
        {
            LayerViewHolder(DragDropAdapter adapter, View view) {
                super(adapter, view);
            }

            @Override
            public View.DragShadowBuilder createDragShadow(View v, Point touchPoint) {
                // The drag shadow is anchored at the point where the row was touched.
                return new TouchPointShadowBuilder(v, touchPoint);
            }

            @Override
            public void onClick(View v)
            {
                // The position is read from the view at click time. NO_POSITION, which a view has
                // when it is not currently bound to a position, is ignored.
                int position = layerList.getChildAdapterPosition(v);
                if (position == RecyclerView.NO_POSITION) return;
                WatchfaceLayer layer = watchface.getLayers().get(position);

                openLayerEditor(layer);
            }

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so it starts a drag without also
                // counting as a click.
                startDrag();
                return true;
            }
        }
    }
}
