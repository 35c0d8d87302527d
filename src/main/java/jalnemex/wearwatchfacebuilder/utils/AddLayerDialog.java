/*
 * Builds a two-tab dialog for adding a layer to the watchface open in EditWatchfaceActivity. The
 * first page lists the four blank layer types. The second lists the layers of a freshly created
 * default watchface as templates, each with a preview. Picking an entry on either page hands that
 * layer to activity.updateLayer and then activity.openLayerEditor, and dismisses the dialog. The
 * template watchface is kept in a field so the row previews can draw against it, and it is
 * released only by the cancel listener.
 */
package jalnemex.wearwatchfacebuilder.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.watchface2.Watchface;
import jalnemex.shared.watchface.layer.ImageLayer;
import jalnemex.shared.watchface.layer.MarkerLayer;
import jalnemex.shared.watchface.layer.ShapeLayer;
import jalnemex.shared.watchface.layer.TextLayer;
import jalnemex.shared.watchface.layer.WatchfaceLayer;
import jalnemex.wearwatchfacebuilder.EditWatchfaceActivity;
import jalnemex.wearwatchfacebuilder.R;
import jalnemex.wearwatchfacebuilder.view.SlidingTabLayout;
import jalnemex.wearwatchfacebuilder.view.WatchfacePreviewView;

public class AddLayerDialog {

    private static final String TAG = AddLayerDialog.class.getCanonicalName();

    private final EditWatchfaceActivity activity;
    /**
     * Assigned when the template page is instantiated, read by every LayerListAdapter row for its
     * preview, and released and cleared when the dialog is cancelled.
     */
    private Watchface watchface;
    /**
     * Assigned in showAddLayerDialog. The page click listeners read it to dismiss the dialog, and
     * they skip that step while it is still null.
     */
    private AlertDialog dialog;

    public AddLayerDialog(EditWatchfaceActivity activity) {
        this.activity = activity;
    }

    public void showAddLayerDialog() {

        // Add a new layer
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The throwaway LinearLayout only lets the inflater resolve the root's layout params;
        // attachToRoot is false, so the view is attached later through builder.setView.
        View layout = inflater.inflate(R.layout.dialog_add_layer, new LinearLayout(activity), false);

        ViewPager viewPager = layout.findViewById(R.id.viewpager);
        viewPager.setAdapter(new AddLayerPagerAdapter());

        SlidingTabLayout slidingTabLayout = layout.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        // Tabs are bound after the adapter is set, so the pager already has its two pages when the
        // tabs attach to it.
        slidingTabLayout.setViewPager(viewPager);

        builder.setView(layout);
        this.dialog = builder.create();
        // Window features must be requested before the dialog shows its content, so this must stay
        // ahead of show().
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancel covers back or an outside touch. Item clicks call dismiss(), which does not run
        // this listener, so only cancelling releases the template watchface here.
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (watchface != null) {
                    watchface.release();
                    watchface = null;
                }
            }
        });
        this.dialog.show();
    }

    /**
     * Passes -1 as the layout resource because getView inflates its own row, so the base class
     * never builds a default view.
     */
    private class LayerListAdapter extends ArrayAdapter<WatchfaceLayer> {

        LayerListAdapter(Context context, List<WatchfaceLayer> items) {
            super(context, -1, items);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View itemView = inflater.inflate(R.layout.list_item_layer_template, parent, false);

            WatchfaceLayer item = getItem(position);
            TextView title = itemView.findViewById(R.id.layer_template_name);
            title.setText(item.getName());

            WatchfacePreviewView previewView = itemView.findViewById(R.id.layer_template_preview);
            // Draws the template layer against the shared watchface field, which must already be
            // set. Page 1 assigns it before attaching this adapter.
            previewView.applyWatchface(watchface, item, true);
            previewView.setVisibility(View.VISIBLE);

            return itemView;
        }
    }

    /**
     * Uses the same -1 pattern as LayerListAdapter, building each row from the platform
     * select_dialog_item layout.
     */
    private static class LayerTypeAdapter extends ArrayAdapter<CharSequence> {
        @SuppressWarnings("SameParameterValue")
        LayerTypeAdapter(Context context, CharSequence[] items) {
            super(context, -1, items);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            int resource = android.R.layout.select_dialog_item;
            TextView v = (TextView) inflater.inflate(resource, parent, false);

            v.setText(getItem(position));

            return v;
        }
    }

    class AddLayerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Fixed at two pages, so the "Unknown" title branch is never hit for positions 0 and
            // 1.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return activity.getString(R.string.tab_title_layer);
                case 1:
                    return activity.getString(R.string.tab_title_template);
                default:
                    return "Unknown";
            }
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page object returned by instantiateItem is the ListView itself, so an identity
            // check is enough.
            return object == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.i(TAG, "instantiateItem() [position: " + position + "]");

            switch (position) {
                case 0:

                    final ListView typeList = new ListView(activity);
                    typeList.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                    // The array order must match the switch in onItemClick: 0 Image, 1 Text, 2
                    // Marker, 3 Shape. A new entry needs its own case, or its click falls to the
                    // default branch and does nothing.
                    CharSequence[] items = new CharSequence[]{
                            "Image", "Text", "Marker", "Shape"
                    };

                    typeList.setAdapter(new LayerTypeAdapter(activity, items));
                    typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                            WatchfaceLayer layer;
                            switch (pos) {
                                case 0:
                                    // image
                                    layer = new ImageLayer();
                                    break;
                                case 1:
                                    // text
                                    layer = new TextLayer();
                                    break;
                                case 2:
                                    // marker
                                    layer = new MarkerLayer();
                                    break;
                                case 3:
                                    // shape
                                    layer = new ShapeLayer();
                                    break;
                                default:
                                    Log.w(TAG, "Unknown option '" + pos + "'.");
                                    layer = null;
                                    break;
                            }

                            // Something went wrong
                            if (layer == null) {
                                // Leaves the dialog open and the activity untouched when the
                                // position had no matching layer type.
                                return;
                            }

                            // Apply layer
                            activity.updateLayer(layer);
                            // Show layer editor
                            activity.openLayerEditor(layer);

                            // Runs only after the activity has taken the layer and opened its
                            // editor.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }

                    });
                    container.addView(typeList);
                    return typeList;

                case 1:
                    // Any exception while building the template page is logged. Execution then
                    // falls out of the switch to return null, so the page shows no list.
                    try {
                        // Create default watchface
                        watchface = WatchfaceManager.createDefaultWatchface(activity);

                        final ListView listView = new ListView(activity);
                        listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                        // The list holds the template watchface's own layers, so a clicked item is
                        // passed to the activity exactly as it is held here.
                        ArrayList<WatchfaceLayer> templateLayers = watchface.getLayers();

                        listView.setAdapter(new LayerListAdapter(activity, templateLayers));
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                WatchfaceLayer layer = (WatchfaceLayer) listView.getItemAtPosition(pos);

                                activity.updateLayer(layer);
                                activity.openLayerEditor(layer);

                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });

                        container.addView(listView);
                        return listView;
                    } catch (Exception e) {
                        Log.e(TAG, "instantiateItem: Error reading layer templates from assets.", e);
                    }
            }
            // Reached for positions past 1, or after case 1 failed; case 0 always returns earlier.
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            // The object is the ListView returned from instantiateItem, so removing it detaches
            // that page.
            container.removeView((View) object);
            Log.i(TAG, "destroyItem() [position: " + position + "]");
        }

    }

}
