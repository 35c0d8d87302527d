/*
 * Shows the user's saved watchfaces as a sorted grid of preview cards and handles creating,
 * importing, opening, renaming, deleting, sending and exporting them. WatchfaceManager is the
 * store: reloadWatchfaces pulls its full list into WatchfaceGridAdapter, and each menu or dialog
 * action writes through the manager and then updates the adapter so the grid matches without a
 * full reload. The grid is refilled both when the view is created and on every resume, and each
 * refill clears the adapter first. The host activity is cached in onCreateView, and every later
 * listener and dialog uses it as its context.
 */
package jalnemex.wearwatchfacebuilder.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.watchface.WatchfaceUtils;
import app.watchface2.Watchface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

import jalnemex.wearwatchfacebuilder.BrowseFilesActivity;
import jalnemex.wearwatchfacebuilder.R;
import jalnemex.wearwatchfacebuilder.filedialog.FileCallback;
import jalnemex.wearwatchfacebuilder.filedialog.FileDialog;
import jalnemex.wearwatchfacebuilder.filedialog.FileDialogMode;
import jalnemex.wearwatchfacebuilder.model.WatchfaceTemplate;
import jalnemex.wearwatchfacebuilder.utils.AppPreferences;
import jalnemex.wearwatchfacebuilder.utils.WatchShape;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceManager;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceNavigator;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceSender;
import jalnemex.wearwatchfacebuilder.view.WatchfacePreviewView;

/**
 * Fragment showing all of the user's watchfaces in a grid.
 */
public class WatchfaceListFragment extends Fragment {

    private static final String TAG=WatchfaceListFragment.class.getCanonicalName();

    /**
     * Created in onCreateView; reloadWatchfaces skips its refill while this is still null.
     */
    private WatchfaceGridAdapter adapter;
    private GridView gridView;
    private View loadingView;
    /**
     * Cached from getActivity() in onCreateView and used as the context for dialogs, toasts,
     * inflaters, preferences and navigation.
     */
    private Activity activity;
    /**
     * Request code passed to startActivityForResult for the import picker; onActivityResult only
     * handles results that carry this same value.
     */
    private static int importRequestCode=1;

    /**
     * Refills the grid with all watchfaces from the manager, posted to the handler of the current thread.
     */
    private void reloadWatchfaces() {
        // A Handler built with no arguments binds to the calling thread's looper, so the refill
        // runs later on that thread rather than inside the current call.
        Handler mainHandler = new Handler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    // Clearing first means repeated reloads (onCreateView followed by onResume)
                    // replace the list instead of duplicating entries.
                    adapter.clear();
                    adapter.addAll(WatchfaceManager.getAllWatchfaces());
                    // The loading screen stays visible until the first refill has run; after that
                    // the grid is shown.
                    loadingView.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Ignores cancelled pickers and results meant for other requests.
        if (resultCode==Activity.RESULT_OK && requestCode==importRequestCode) {

            Uri returnUri = Uri.parse(data.getDataString());
            try {

                String str = WatchfaceUtils.readTextFile(returnUri.getPath());

                Watchface watchface = new Watchface(str, null);
                watchface.loadDefinition(str, new ArrayList<>());
            } catch (IOException e) { } catch (JSONException j) { }

            // The manager builds the watchface from the chosen document; when it returns null,
            // nothing is saved and the grid is left unchanged.
            Watchface watchface = WatchfaceManager.importFromUri(activity, returnUri);
            if (watchface != null) {
                WatchfaceManager.saveWatchface(watchface);
                // add already sorts the list and notifies the grid, so the new watchface appears
                // in sorted order rather than at the end.
                adapter.add(watchface);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_mywatchfaces, container, false);

        // Taken here rather than in a field initializer because getActivity() is only attached
        // once the fragment is being created.
        activity = getActivity();

        loadingView = view.findViewById(R.id.loadingScreen);
        gridView = view.findViewById(R.id.gridview);
        adapter = new WatchfaceGridAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // Unload the other watchfaces before loading this one
                Watchface item = (Watchface) adapter.getItem(position);
                try {
                    List<Watchface> watchfaces = WatchfaceManager.getAllWatchfaces();
                    for (Watchface w : watchfaces) {
                        // Every loaded watchface other than the tapped one is unloaded, so at most
                        // the tapped one stays loaded from this list when the preview opens.
                        if (w.isLoaded() && !w.equals(item)) {
                            w.unload();
                        }
                    }

                    // The preview is opened only if the reload succeeds; on a JSON or I/O failure
                    // the error is logged, a toast is shown and the user stays on the grid.
                    WatchfaceManager.reloadWatchface(item);
                    WatchfaceNavigator.openPreview(activity, item);
                } catch (JSONException | IOException ignored) {
                    Log.e(TAG, "Could not load watchface " + item.name + " (" + item.id + ").", ignored);
                    Toast.makeText(activity, "Error loading watchface.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // First fill of the grid; onResume posts another refill, which clears and re-adds the same
        // list.
        reloadWatchfaces();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();

        // Each branch returns true even when a premium check fails, so the menu event is consumed
        // either way.
        if (id==R.id.action_import) {
            if (WatchfaceNavigator.checkPremium(activity)) {
                // GET_CONTENT with the wildcard type lets the user pick any file; the result comes
                // back to onActivityResult under importRequestCode.
                Intent mediaIntent = new Intent(Intent.ACTION_GET_CONTENT);
                mediaIntent.setType("*/*"); //set mime type as per requirement
                startActivityForResult(mediaIntent, importRequestCode);
            }
            return true;
        } else if (id == R.id.action_add) {
            if (WatchfaceNavigator.checkPremiumForLayers(activity)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(R.string.dlg_add_watchface_title);
                builder.setItems(R.array.add_watchface_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index matches the position in the add_watchface_options array: 0
                        // creates a blank watchface, 1 opens the template picker, and anything
                        // else is only logged.
                        switch (which) {
                            case 0:
                                // New blank watchface
                                Watchface watchface = new Watchface();
                                // Saved before it is added and opened, so the editor receives a
                                // watchface that already exists in the manager's store.
                                WatchfaceManager.saveWatchface(watchface);
                                adapter.add(watchface);
                                WatchfaceNavigator.openEditor(activity, watchface);
                                break;
                            case 1:
                                // Select Template
                                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setNegativeButton(android.R.string.cancel, null);

                                // The dialog is built before its content view so the list click
                                // listener below can capture it and dismiss it after a pick.
                                final AlertDialog templateDialog = builder.create();

                                // A throwaway LinearLayout is passed as the parent only so the
                                // inflated layout gets its layout params; attachToRoot is false,
                                // so nothing is attached to it.
                                View view = inflater.inflate(R.layout.dialog_select_watchface_template, new LinearLayout(activity), false);
                                ListView listView = view.findViewById(R.id.watchface_template_list);

                                // Each template entry supplies its label, icon and a ready
                                // Watchface through WatchfaceTemplate.
                                final TemplateListAdapter templateAdapter = new TemplateListAdapter(activity, WatchfaceManager.getWatchfaceTemplates(activity));
                                listView.setAdapter(templateAdapter);

                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        WatchfaceTemplate source = templateAdapter.getItem(position);
                                        Watchface template = source.getWatchface();
                                        // The watchface from the template gets a fresh random UUID
                                        // before it is saved, so each pick is stored under an id
                                        // of its own.
                                        template.id = UUID.randomUUID().toString();

                                        WatchfaceManager.saveWatchface(template);
                                        adapter.add(template);
                                        WatchfaceNavigator.openEditor(activity, template);
                                        templateDialog.dismiss();
                                    }
                                });

                                templateDialog.setView(view);
                                // Title removal must be requested before the dialog's content is
                                // installed, which happens on show(), so this call has to come
                                // before show().
                                templateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                templateDialog.show();
                                break;
                            default:
                                Log.w(TAG, "onOptionsItemSelected - onClick: Unkown option: " + which);
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
            return true;
        } else if (id == R.id.action_browse_files) {
            // Opens the file browser screen with no extras and expects no result.
            Intent intent = new Intent(activity, BrowseFilesActivity.class);
            startActivity(intent);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this fragment, so changes made elsewhere, such as in the editor,
        // show up in the grid.
        reloadWatchfaces();
    }

    /**
     * Renders one row per WatchfaceTemplate with its label and icon bitmap.
     */
    private static class TemplateListAdapter extends ArrayAdapter<WatchfaceTemplate> {

        TemplateListAdapter(Context context, List<WatchfaceTemplate> objects) {
            // The resource id of -1 is never used, because getView inflates its own row layout.
            super(context, -1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused, so each bind
            // costs one inflation.
            View view = inflater.inflate(R.layout.list_item_watchface_template, parent, false);

            WatchfaceTemplate item = getItem(position);

            TextView name = view.findViewById(R.id.watchface_template_name);
            name.setText(item.getLabel());

            ImageView preview = view.findViewById(R.id.watchface_template_preview);
            preview.setImageBitmap(item.getIcon());

            return view;
        }
    }

    /**
     * The grid view adapter used to show the list of all watchfaces.
     */
    private class WatchfaceGridAdapter extends BaseAdapter {

        /**
         * Kept sorted by Watchface's natural ordering after every add or addAll; remove keeps the
         * order because removing an element does not reorder the rest.
         */
        private ArrayList<Watchface> watchfaces;

        WatchfaceGridAdapter() {
            watchfaces = new ArrayList<>();
        }

        public void clear() {
            watchfaces.clear();
        }

        public void add(Watchface w) {
            watchfaces.add(w);
            // Re-sorting after each insert moves existing items, so a position seen before an add
            // may point to a different watchface afterwards.
            Collections.sort(watchfaces);
            Log.d(TAG, "WatchfaceGridAdapter.add: Add single watchface, now " + watchfaces.size());
            notifyDataSetChanged();
        }

        public void addAll(List<Watchface> w) {
            watchfaces.addAll(w);
            Collections.sort(watchfaces);
            Log.d(TAG, "WatchfaceGridAdapter.addAll: Add " + w.size() + " watchfacses, now " + watchfaces.size());
            notifyDataSetChanged();
        }

        public void remove(Watchface w) {
            // Removes the first element equal to w by equals(); if none matches, the list is
            // unchanged but the grid is still notified.
            watchfaces.remove(w);
            Log.d(TAG, "WatchfaceGridAdapter.remove: Remove single watchface, now " + watchfaces.size());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return watchfaces.size();
        }

        @Override
        public Object getItem(int position) {
            return watchfaces.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids are not stable across sorting, adds or removals.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Every call inflates a fresh card and ignores convertView, so each card's listeners
            // capture exactly the watchface at this position.
            View cardView = layoutInflater.inflate(R.layout.card_watchface, parent, false);

            final Watchface watchface = watchfaces.get(position);
            TextView nameView = cardView.findViewById(R.id.watchface_name);
            nameView.setText(watchface.name);

            ImageView frameView = cardView.findViewById(R.id.watchface_frame);
            // The watch-shape preference is read for each card: SQUARE selects the square mockup
            // frame, and any other value selects the round one.
            WatchShape shape = AppPreferences.getWatchType(activity);
            if (shape.equals(WatchShape.SQUARE)) {
                frameView.setImageResource(R.drawable.mockup_square);
            } else {
                frameView.setImageResource(R.drawable.mockup_round);
            }

            WatchfacePreviewView iconView = cardView.findViewById(R.id.watchface_icon);
            iconView.setWatchShape(shape);
            iconView.setWatchface(watchface);

            // One listener per card, shared by all four context-menu entries; it tells them apart
            // by the item ids 0 to 3 given in onCreateContextMenu below.
            final MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case 0:
                            LayoutInflater inflater = activity.getLayoutInflater();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.dlg_rename_watchface_title);

                            // Inflated with a null parent because the dialog supplies its own
                            // container when setView is called.
                            final View view = inflater.inflate(R.layout.dialog_rename, null);
                            ((EditText) view.findViewById(R.id.layer_name)).setText(watchface.name);
                            ((EditText) view.findViewById(R.id.layer_name)).setHint(R.string.dlg_rename_watchface_hint);
                            builder.setView(view);

                            builder.setNegativeButton(R.string.dlg_rename_btn_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) { }
                            });

                            builder.setPositiveButton(R.string.dlg_rename_btn_rename, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        // The watchface is fully reloaded before its name is
                                        // changed and saved, then unloaded again. If the reload
                                        // throws, the name is left as it was. If the save throws,
                                        // the new name has already been set on the object.
                                        WatchfaceManager.reloadWatchface(watchface);
                                        watchface.name = ((EditText) view.findViewById(R.id.layer_name)).getText().toString();
                                        WatchfaceManager.saveWatchface(watchface);
                                        watchface.unload();
                                        // The grid is only notified, not re-sorted, so a renamed
                                        // card keeps its position until the next add or reload.
                                        adapter.notifyDataSetChanged();
                                    } catch (JSONException | IOException ignored) {
                                        Log.e(TAG, "Error renaming watchface [" + watchface.name + "] (ID = " + watchface.id + ").");
                                        Toast.makeText(activity, "Error renaming watchface.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            builder.create().show();
                            break;
                        case 1:
                            // Deleted from the store first, then removed from the grid.
                            WatchfaceManager.deleteWatchface(watchface);
                            adapter.remove(watchface);
                            break;
                        case 2:
                            WatchfaceSender.sendToWatch(activity, watchface);
                            break;
                        case 3:
                            // Export requires the same premium check as import; without it nothing
                            // happens, but the item still counts as handled.
                            if (WatchfaceNavigator.checkPremium(activity)) {
                                FileCallback callback = new FileCallback() {
                                    @Override
                                    public void onFileSelected(String directoryPath, String filename) {
                                        try {
                                            // Any exception thrown by the export is caught below,
                                            // logged with the target directory and reported with a
                                            // toast; on success the toast names the watchface and
                                            // the directory.
                                            WatchfaceManager.exportWatchface(activity, watchface, directoryPath, filename);
                                            Toast.makeText(activity, activity.getString(R.string.saveWatchfaceSuccess, watchface.name, directoryPath), Toast.LENGTH_SHORT).show();
                                        } catch (Exception ignored) {
                                            Log.e(TAG, "handleFile: Error saving watchface " + watchface + " to path [" + directoryPath + "].", ignored);
                                            Toast.makeText(activity, R.string.saveFileError, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                };

                                // A save-mode file dialog limited to the .watchface extension,
                                // prefilled with the watchface's current name.
                                FileDialog fileDialog = new FileDialog(activity, FileDialogMode.SAVE, callback, new String[]{".watchface"});
                                fileDialog.setTitleResource(R.string.dlg_export_watchface_title);
                                fileDialog.setDefaultFileName(watchface.name);
                                fileDialog.show();
                            }
                            break;
                        default:
                            // Returning false for unknown ids leaves the click unhandled so the
                            // menu's normal dispatch can continue.
                            return false;
                    }
                    return true;
                }
            };

            final ImageView menuButton = cardView.findViewById(R.id.cardMenu);
            // The menu button has no long-press handling of its own; this listener builds the
            // four-entry menu whenever a context menu is shown for it.
            menuButton.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                    contextMenu.setHeaderTitle(R.string.watchface_cm_caption);
                    contextMenu.add(0, 0, 0, R.string.watchface_cm_rename).setOnMenuItemClickListener(listener);
                    contextMenu.add(0, 1, 0, R.string.watchface_cm_delete).setOnMenuItemClickListener(listener);
                    contextMenu.add(0, 2, 0, R.string.watchface_cm_send_to_watch).setOnMenuItemClickListener(listener);
                    contextMenu.add(0, 3, 0, R.string.watchface_cm_export).setOnMenuItemClickListener(listener);
                }
            });
            // A plain tap opens the same context menu directly instead of requiring a long press.
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menuButton.showContextMenu();
                }
            });

            return cardView;
        }

    }

}
