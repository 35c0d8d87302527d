package jalnemex.wearwatchfacebuilder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.watchface.WatchfaceUtils;
import app.watchface2.Watchface;
import app.watchface.layer.props.LayerPropDef;
import app.watchface.layer.props.LayerPropDefs;
import app.watchface.layer.props.LayerProperty;
import app.watchface.layer.events.ChangeTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import jalnemex.shared.watchface.layer.WatchfaceLayer;
import jalnemex.wearwatchfacebuilder.utils.AppPreferences;
import jalnemex.wearwatchfacebuilder.utils.EditMode;
import jalnemex.wearwatchfacebuilder.utils.FontPickerCallback;
import jalnemex.wearwatchfacebuilder.utils.ImagePickerCallback;
import jalnemex.wearwatchfacebuilder.utils.PropertyViewFactory;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceManager;
import jalnemex.wearwatchfacebuilder.view.DividerItemDecoration;
import jalnemex.wearwatchfacebuilder.view.WatchfacePreviewView;

/**
 * Edits the properties of one layer of a watchface, with a live preview. It needs "watchfaceid"
 * and "layerid" in the saved state or the intent extras. Result codes: 1 is the image picker, 2 is
 * a property editor and 3 is the font picker.
 */
public class EditLayerActivity
        extends AppCompatActivity
        implements ChangeTracker, ImagePickerCallback, FontPickerCallback {
    private static final String LOG_TAG = EditLayerActivity.class.getCanonicalName();

    private Watchface watchface;
    private WatchfaceLayer layer;

    // the property adapter needs to be accessible for ChangeTracker implementor below.
    private PropertyAdapter propertyAdapter;

    /**
     * While true, the revert button shows the enabled undo icon and can revert.
     */
    private boolean hasUnsavedChanges = false;
    private ImageView showAllLayersButton;
    private ImageView revertButton;

    private WatchfacePreviewView previewView;
    private boolean showAllLayers = false;

    private Handler handler = new Handler();
    private Runnable refreshTask;

    @Override
    public void onPropertyChanged(LayerProperty property, boolean save) {
        previewView.invalidate();
        if(!hasUnsavedChanges) {
            this.revertButton.setImageResource(R.drawable.ic_undo);
            hasUnsavedChanges = true;
        }
        if (save) this.propertyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFontFromDeviceRequested() {
        Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileChooserIntent.setType("application/x-font-ttf");
        // The result comes back in onActivityResult under request code 3.
        startActivityForResult(fileChooserIntent, 3);
    }

    @Override
    public void resetProperty(LayerPropDef propertyDef) {
        LayerProperty property = layer.getPropertyByDef(propertyDef);
        property.notifyChanged();
    }

    /* Intent call when selecting Image from image picker */
    @Override
    public void openImagePicker() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickIntent, 1);
    }

    /* Handle results from the image picker, the font picker and the property editors */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
        if (requestCode == 1) {
            // a selection is performed and it needs to be changed
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImage = intentData.getData();
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoding happens in two passes. The first reads only the bounds, so the
                    // sample size for a 320x320 target can be chosen before any full image is
                    // loaded. The stream is opened again for the second pass because the first
                    // pass has used it up.
                    options.inJustDecodeBounds = true;
                    InputStream imageStream = getContentResolver().openInputStream(selectedImage);
                    BitmapFactory.decodeStream(imageStream, null, options);
                    imageStream.close();
                    options.inSampleSize = WatchfaceUtils.calculateInSampleSize(options, 320, 320);
                    options.inJustDecodeBounds = false;
                    imageStream = getContentResolver().openInputStream(selectedImage);
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                    imageStream.close();
                    // The PNG bytes are taken before the bitmap is recycled below.
                    layer.setResource(LayerPropDefs.IMAGE, WatchfaceUtils.toPngBytes(bitmap));

                    // Update the width/height ratio if the layer keeps its aspect ratio.
                    double widthHeightRatio = ((double) bitmap.getWidth()) / ((double) bitmap.getHeight());
                    boolean keepAspectRatio = layer.getProperty(LayerPropDefs.ASPECT_RATIO);
                    if (keepAspectRatio) layer.setProperty(LayerPropDefs.WIDTH_HEIGHT_RATIO, widthHeightRatio);

                    // If the dimensions of the image are large, resize the width and height so
                    // that the shorter side is 320 px long.
                    if (bitmap.getWidth() > 320 &&
                            bitmap.getHeight() > 320) {
                        if (bitmap.getWidth() <= bitmap.getHeight()) {
                            layer.getPropertyByDef(LayerPropDefs.WIDTH).setValueQuietly(320, true);
                            layer.getPropertyByDef(LayerPropDefs.HEIGHT)
                                    .setValueQuietly(
                                            (int) Math.round(320.0 / widthHeightRatio),
                                            true
                                    );
                        } else {
                            layer.getPropertyByDef(LayerPropDefs.HEIGHT).setValueQuietly(320, true);
                            layer.getPropertyByDef(LayerPropDefs.WIDTH)
                                    .setValueQuietly(
                                            (int) Math.round(widthHeightRatio * 320.0),
                                            true
                                    );
                        }
                    }

                    // Clear the bitmap and cleanup
                    bitmap.recycle();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Error reading selected file '" + selectedImage.toString() + "'.", e);
                }
            }
        } else if (requestCode == 3) {
            // a selection is performed and it needs to be changed
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedFileUri = intentData.getData();

                // Only an exact lower-case "ttf" passes the check below.
                String extension = MimeTypeMap.getFileExtensionFromUrl(selectedFileUri.toString());
                if (extension.equals("ttf")) {
                    try {
                        layer.setResource(LayerPropDefs.FONT, WatchfaceUtils.readStream(getContentResolver().openInputStream(selectedFileUri)));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error loading selected file fromt path: " + selectedFileUri.getPath(), e);
                    }
                } else {
                    Log.w(LOG_TAG, "User selected file with wrong extension. Expected: .ttf, Selected: ." + extension);
                    Toast.makeText(this, R.string.error_font_file_wrong_extension, Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == 2 &&
                resultCode != Activity.RESULT_OK &&
                intentData != null) {
            //reset property when canceling inside edit view
            String propertyName = intentData.getStringExtra("propertyname");
            LayerPropDef propertyDef = layer.getPropertyDefByName(propertyName);
            LayerProperty property = this.layer.getPropertyByDef(propertyDef);
            property.restoreSavedValue();
        }
        // This runs for every result, including cancelled picks. It rebinds all rows and marks the
        // layer as having unsaved changes.
        this.onPropertyChanged(null, true); // Update any changes
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_layer);

        // Saved state takes priority over the intent extras. Both use the keys written in
        // onSaveInstanceState.
        Bundle state = savedInstanceState;
        if (state == null) state = getIntent().getExtras();

        watchface = WatchfaceManager.getWatchface(state.getString("watchfaceid"));
        String layerId = state.getString("layerid");

        layer = watchface.getLayer(layerId);
        // With no layer the activity finishes before any view or listener is set up.
        if (layer == null) {
            Log.e(LOG_TAG, "onCreate: No layer could be found.");
            finish();
            return;
        }

        Objects.requireNonNull(getSupportActionBar()).setTitle(layer.getName());

        // Set up the RecyclerView that holds the properties of the layer being edited.
        RecyclerView propertiesView = findViewById(R.id.properties);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        propertiesView.addItemDecoration(dividerItemDecoration);
        propertiesView.setLayoutManager(new LinearLayoutManager(this));

        // get the user's edit mode from the app's preferences
        EditMode editMode = AppPreferences.getEditMode(this);
        boolean isSimpleView = (editMode == EditMode.SIMPLE);

        // Init adapter and apply it to the list.
        List<LayerProperty> properties = new ArrayList<>(layer.getPropertiesForView(isSimpleView));
        // The rows are ordered by LayerProperty's own compareTo.
        Collections.sort(properties);
        this.propertyAdapter = new PropertyAdapter(properties);
        propertiesView.setAdapter(this.propertyAdapter);

        // Setup the ImageView for the "Show all layers" button
        this.showAllLayersButton = findViewById(R.id.show_all_layers);
        this.showAllLayersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing a null layer shows every layer; passing the edited layer shows only that
                // one.
                showAllLayers = !showAllLayers;
                if (showAllLayers) {
                    previewView.setWatchfaceWithLayer(watchface, null);
                    showAllLayersButton.setImageResource(R.drawable.ic_layers);
                } else {
                    previewView.setWatchfaceWithLayer(watchface, layer);
                    showAllLayersButton.setImageResource(R.drawable.ic_layers_clear);
                }
            }
        });

        // Setup the ImageView for the reset button (only reverts while there are unsaved changes)
        this.revertButton = findViewById(R.id.revert_changes);
        this.revertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasUnsavedChanges) {
                    layer.revertUnsavedChange();
                    onPropertyChanged(null, true);
                    revertButton.setImageResource(R.drawable.ic_undo_disabled);
                    hasUnsavedChanges = false;
                }
            }
        });

        // Setup the Watchface Preview View
        this.previewView = findViewById(R.id.preview);

        // Set the watchface for the previewView together with the layer being edited.
        this.previewView.setWatchfaceWithLayer(watchface, layer);
        this.previewView.setLayerDimmed(true, layer);

        // Listen for touch events on the preview view.
        //
        // The listener below allows dragging the edited layer to different positions.
        this.previewView.setOnTouchListener(new View.OnTouchListener() {
            // The value -1 marks that there is no previous touch point, so the first move of a
            // drag only sets the anchor.
            private float lastX = -1, lastY = -1;
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Get the coordinate relative to the previewView of the touch event
                float x = event.getX();
                float y = event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        boolean didMove = false;

                        if (lastX < 0 || lastY < 0) {
                            lastX = x;
                            lastY = y;
                            break;
                        }

                        // Calculate the difference between last coordinates and new coordinates.
                        float dx = x - lastX;
                        float dy = y - lastY;

                        // Update x and y coordinates of the currently edited layer
                        //
                        // Note: We round the dx and dy values below since the LayerProperties for
                        //       x and y are integers, not floats. The values are only updated if
                        //       the rounded difference is not 0.
                        int rdx = Math.round(dx);
                        if (rdx != 0) {
                            // Update the layer's x and y coordinates
                            Integer layerX = layer.getProperty(LayerPropDefs.POS_X);
                            // The position properties hold Integer values.
                            layer.setProperty(LayerPropDefs.POS_X, layerX + rdx);
                            lastX = x;
                            didMove = true;
                        }
                        int rdy = Math.round(dy);
                        if (rdy != 0) {
                            Integer layerY = layer.getProperty(LayerPropDefs.POS_Y);
                            layer.setProperty(LayerPropDefs.POS_Y, layerY + rdy);
                            lastY = y;
                            didMove = true;
                        }

                        // Only notify about the change if the value has actually changed.
                        if (didMove) onPropertyChanged(null, true);

                        break;

                    // ACTION_UP gets triggered when the user lets go of the WatchPreviewView.
                    case MotionEvent.ACTION_UP:
                        // Clearing the anchor here keeps the next drag from jumping by the
                        // distance between the old and new touch points.
                        lastX = -1;
                        lastY = -1;
                        break;
                }
                // Consuming every event keeps MOVE and UP events coming to this listener.
                return true;
            }
        });

        // Set a Runnable task that will call `invalidate()` on the WatchfacePreviewView every 100ms
        // so that the preview is redrawn periodically.
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                // invalidate will cause the Preview View to redraw
                previewView.invalidate();
                // re-run every 100ms
                handler.postDelayed(this, 100);
            }
        };
        // Remove any other pending callbacks before adding the new one. Just to be safe.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 100);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_layer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            // The layer is written back into the watchface before saving, so the saved file
            // includes these edits.
            this.watchface.replaceLayer(layer);
            WatchfaceManager.saveWatchface(this.watchface);

            // When hosted inside a parent activity, the result has to be set on the parent.
            if(this.getParent() == null){
                setResult(RESULT_OK);
            } else {
                this.getParent().setResult(RESULT_OK);
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the 100 ms redraw loop while the activity is not visible.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(refreshTask, 100);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate.
        outState.putString("watchfaceid", watchface.id);
        outState.putString("layerid", layer.getId());
        super.onSaveInstanceState(outState);
    }

    // ----------------------------------------------------------------------------------------------
    // Private classes and adapters:
    //

    /**
     * This is the adapter that combined with the RecyclerView will show the list of properties of
     * the edited layer.
     */
    private static class PropertyAdapter extends RecyclerView.Adapter<PropertyAdapter.PropertyViewHolder> {
        private List<LayerProperty> properties;
        /**
         * Holds the row height from the inflated layout, captured on the first bind. Hidden rows
         * are set to height 0, and this value restores them when they become visible again.
         */
        private Integer defaultHeight = null;

        PropertyAdapter(List<LayerProperty> properties) {
            this.properties = properties;
            this.setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return this.properties.size();
        }

        @Override
        public long getItemId(int position) {
            if (this.properties.get(position) == null) return 0;
            // The id is the hash of the property definition's key, so it stays the same across
            // rebinds and re-sorting.
            return this.properties.get(position).getDef().getKey().hashCode();
        }

        @Override
        public void onBindViewHolder(PropertyViewHolder holder, int position) {
            LayerProperty property = this.properties.get(position);
            ((TextView) holder.itemView.findViewById(R.id.lblListItemKey))
                    .setText(holder.itemView.getContext().getText(property.getDef().getTitleResId()));

            FrameLayout propertyValueLayout = holder.itemView.findViewById(R.id.lblListItemValue);
            // Recycled holders still contain the previous property's editor, so it is removed
            // before the new one is added.
            propertyValueLayout.removeAllViews();
            propertyValueLayout.addView(PropertyViewFactory.createView(property, holder.itemView.getContext()));

            if(defaultHeight == null) { // Remember the default height from the applied style
                defaultHeight = holder.itemView.getLayoutParams().height;
            }

            if(property.isVisible()) { // Make view visible based on layer property
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.getLayoutParams().height = defaultHeight;

            } else { // make view invisible if needed
                // GONE together with height 0 makes hidden rows take no space in the list.
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.getLayoutParams().height = 0;
            }
        }

        @Override
        public PropertyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.list_item, parent, false);
            return new PropertyAdapter.PropertyViewHolder(view);
        }


        public static class PropertyViewHolder extends RecyclerView.ViewHolder {
            // Holds the inflated list_item view of a single property.
            public View itemView;

            PropertyViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }
    }
}
