/*
 * Shows a paged grid of watchfaces listed by a remote repository and lets the user download one
 * into the app. onCreate reads the "action" argument and builds a receiver for finished downloads.
 * onCreateView sets up the image loader, grid and adapter, then starts the first
 * LoadWatchfacesTask; EndlessScrollListener starts the later pages. Each task turns a JSON array
 * into title/identifier pairs on a background thread and appends them to the static list that
 * WatchfaceAdapter reads. A card's context menu enqueues a DownloadManager request, and the
 * receiver, registered only between onResume and onPause, imports the finished file through
 * WatchfaceManager.
 */
package jalnemex.wearwatchfacebuilder.browse;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.watchface2.Watchface;

import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermissions;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import jalnemex.wearwatchfacebuilder.R;
import jalnemex.wearwatchfacebuilder.model.StringPair;
import jalnemex.wearwatchfacebuilder.utils.AppPreferences;
import jalnemex.wearwatchfacebuilder.utils.EndlessScrollListener;
import jalnemex.wearwatchfacebuilder.utils.WatchShape;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceManager;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceNavigator;

public class BrowseFragment extends Fragment {
    private static final String TAG = BrowseFragment.class.getCanonicalName();
    /**
     * Static, so it is shared by every instance of this fragment; onCreateView replaces it with a
     * fresh list. Each entry holds the title in first and the repository identifier in second, and
     * the identifier builds both the preview and the download URLs.
     */
    private static List<StringPair> watchfaces;

    private Activity activity;
    private View loadingView;
    private GridView gridView;
    private WatchfaceAdapter adapter;

    /**
     * Selects the listing query. Only "action_newest" and "action_top" are accepted; any other
     * value makes the task throw IllegalArgumentException, which its own catch absorbs, so that
     * page comes back empty.
     */
    private String action;

    // download service
    private DownloadManager downloadManager;
    private BroadcastReceiver downloadReceiver;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments that contain an "action" string; without one, action stays null and
        // the first task fails in action.equals.
        action = getArguments().getString("action");
        activity = getActivity();
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Looks up each completed download by its id. Only a row whose status is STATUS_SUCCESSFUL
        // is imported; failed or unknown downloads are skipped, and the cursor is still closed.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // Falls back to id 0 when the broadcast carries no id extra.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);

                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = c.getInt(columnIndex);
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            try {
                                ParcelFileDescriptor file = downloadManager.openDownloadedFile(downloadId);
                                FileInputStream is = new ParcelFileDescriptor.AutoCloseInputStream(file);

                                // A null result is treated as a failed import, and the user gets
                                // the error toast instead of the success message.
                                Watchface watchface = WatchfaceManager.importFromStream(activity, is);
                                Toast toast;
                                if (watchface != null) {
                                    String message = String.format("Download for watchface %s completed", watchface.name);
                                    Log.i(TAG, "onReceive: " + message);
                                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                                } else {
                                    Log.w(TAG, "onReceive: Error while downloading watchface.");
                                    toast = Toast.makeText(context, "Error while downloading watchface.", Toast.LENGTH_SHORT);
                                }
                                toast.show();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    c.close();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_browse, container, false);
        loadingView = view.findViewById(R.id.loadingScreen);

        // A fresh list each time the view is created, so a recreated view starts again from page 0
        // and doesn't append to the entries it loaded before.
        watchfaces = new LinkedList<>();

        // Init imageLoader
        File cacheDir = StorageUtils.getCacheDirectory(activity);

        // Disk cache has no size limit and lives in the app cache directory; the LRU memory cache
        // is capped at 2 * 1024 * 1024 = 2,097,152 bytes.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(activity.getApplicationContext());
        config.diskCache(new UnlimitedDiskCache(cacheDir));
        config.memoryCache(new LruMemoryCache(2 * 1024 * 1024));
        config.memoryCacheSize(2 * 1024 * 1024);

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config.build());

        // The same placeholder appears while a preview loads, for an empty URI and on failure;
        // loaded previews are cached in memory and on disk.
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.showImageOnLoading(R.drawable.placeholder);
        options.showImageForEmptyUri(R.drawable.placeholder);
        options.showImageOnFail(R.drawable.placeholder);
        options.cacheInMemory(true);
        options.cacheOnDisk(true);
        displayImageOptions = options.build();

        gridView = view.findViewById(R.id.gridview);
        // EndlessScrollListener passes the page number and item count, but the task reads only
        // params[0], the page.
        gridView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                new LoadWatchfacesTask().execute(page, totalItemsCount);
            }
        });

        adapter = new WatchfaceAdapter();
        gridView.setAdapter(adapter);

        // The first page is requested with page 0 and no item count.
        new LoadWatchfacesTask().execute(0);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is paired with the unregister in onPause. The refresh redraws the cards so
        // the frame mockup follows a watch shape changed while the fragment was paused.
        activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // downloadReceiver is always created in onCreate, so this check only guards a fragment
        // whose onCreate never ran.
        if (downloadReceiver != null) activity.unregisterReceiver(downloadReceiver);
    }

    private class LoadWatchfacesTask extends AsyncTask<Integer, Void, List<StringPair>> {

        @Override
        protected List<StringPair> doInBackground(Integer... params) {
            List<StringPair> result = new LinkedList<>();

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request;
                // Both queries send the page and conv=1; "newest" adds n=1 to the same list
                // endpoint.
                if (action.equals("action_newest")) {
                    request = new HttpGet(String.format("http://repository.example/service/list?page=%s&n=1&conv=1", params[0]));
                    Log.d(TAG, "Browse newest watchfaces");
                } else if (action.equals("action_top")) {
                    request = new HttpGet(String.format("http://repository.example/service/list?page=%s&conv=1", params[0]));
                    Log.d(TAG, "Browse top watchfaces");
                } else {
                    throw new IllegalArgumentException();
                }
                HttpResponse response = httpClient.execute(request);
                int status = response.getStatusLine().getStatusCode();

                if (status == 200) {
                    JSONArray jsonArray = new JSONArray(EntityUtils.toString(response.getEntity()));

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        StringPair entry = new StringPair();
                        entry.first = jsonObject.getString("title");
                        entry.second = jsonObject.getString("identifier");
                        result.add(entry);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<StringPair> result) {
            // doInBackground never returns null, so this branch always runs; even an empty page
            // hides the loading screen and shows the grid.
            if (result != null) {

                if (AppPreferences.hasPremium(activity)) {
                    watchfaces.addAll(result);
                    Log.d(TAG, "Load all watchfaces");
                } else {
                    Log.d(TAG, "Load only first four watchfaces");
                    // Applied to each page on its own: a page of 10 adds only indices 0 to 3, and
                    // a page of 3 adds all 3. Every later page can add up to four more, and the
                    // toast appears on each load.
                    watchfaces.addAll(result.size() > 4 ? result.subList(0, 4) : result);
                    Toast.makeText(activity, R.string.premium_restriction_repository, Toast.LENGTH_SHORT).show();
                }

                if (loadingView != null) loadingView.setVisibility(View.GONE);
                if (gridView != null) gridView.setVisibility(View.VISIBLE);
                // Runs on the main thread after the append, so the adapter sees the new size in
                // getCount.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the static watchfaces list directly and uses the list position as the item id.
     */
    private class WatchfaceAdapter extends BaseAdapter {

        private class ViewHolder {
            ImageView previewImage;
            TextView nameText;
            ImageView frameImage;
            ImageView menuImage;
        }

        private LayoutInflater inflater;

        WatchfaceAdapter() {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            return position;
        }

        /**
         * Recycles card views through the ViewHolder stored in the view's tag. The listeners are
         * rebuilt on every bind so they capture this position's pair and not the one from an
         * earlier use of the view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.card_watchface, parent, false);
                holder = new ViewHolder();
                holder.previewImage = view.findViewById(R.id.preview_image);
                holder.nameText = view.findViewById(R.id.watchface_name);
                holder.frameImage = view.findViewById(R.id.watchface_frame);
                holder.menuImage = view.findViewById(R.id.cardMenu);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final StringPair pair = watchfaces.get(position);

            // setup frame
            if (AppPreferences.getWatchType(activity).equals(WatchShape.SQUARE)) {
                holder.frameImage.setImageResource(R.drawable.mockup_square);
            } else {
                holder.frameImage.setImageResource(R.drawable.mockup_round);
            }

            holder.nameText.setText(pair.first);

            // Preview images are fetched by identifier. Recycled image views get a new request on
            // every bind, with the placeholder shown until it loads.
            imageLoader.displayImage(String.format("http://repository.example/watchfaces/previews/%s", pair.second), holder.previewImage, displayImageOptions);

            // Handles only item id 0, the "Download" entry added with id 0 below; every other id
            // returns false so the menu system can handle it.
            final MenuItem.OnMenuItemClickListener menuClickListener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 0: {
                            // From Android M (API 23) WRITE_EXTERNAL_STORAGE must be granted at
                            // runtime, so the download waits for PermissionManager. Older versions
                            // grant it at install and enqueue straight away; both paths run the
                            // same download steps.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                PermissionManager.getInstance(activity)
                                        .checkPermissions(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE), new PermissionManager.PermissionRequestListener() {
                                            @Override
                                            public void onPermissionGranted() {
                                                // When checkPremiumForLayers returns false, nothing
                                                // is enqueued.
                                                if (WatchfaceNavigator.checkPremiumForLayers(activity)) {
                                                    String url = String.format("https://repository.example/watchfaces/uploads/%s.watchface", pair.second);
                                                    Log.d(TAG, String.format("Start downloading watchface %s", url));

                                                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                                    // With the system notification hidden, the toast
                                                    // from downloadReceiver is the only sign that the
                                                    // download has finished.
                                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                                                    // The returned id is not kept; the receiver finds
                                                    // the download through the id carried by the
                                                    // completion broadcast.
                                                    downloadManager.enqueue(request);
                                                }

                                            }

                                            @Override
                                            public void onPermissionDenied(DeniedPermissions deniedPermissions) {
                                                // Lists the denied permissions in the toast so the
                                                // user can see why the download didn't start.
                                                String message = "Denied: " + Arrays.toString(deniedPermissions.toArray());
                                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            } else {
                                if (WatchfaceNavigator.checkPremiumForLayers(activity)) {
                                    String url = String.format("https://repository.example/watchfaces/uploads/%s.watchface", pair.second);
                                    Log.d(TAG, String.format("Start downloading watchface %s", url));

                                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                                    downloadManager.enqueue(request);
                                }
                            }
                            return true;
                        }
                    }
                    return false;
                }
            };

            // The menu is built each time it opens, with the watchface title as its header and a
            // single "Download" entry.
            holder.menuImage.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menu.setHeaderTitle(pair.first);

                    MenuItem item = menu.add(0, 0, 0, "Download");
                    item.setOnMenuItemClickListener(menuClickListener);
                }
            });

            holder.menuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A plain tap on the menu icon opens the same context menu that a long press
                    // would.
                    holder.menuImage.showContextMenu();
                }
            });

            return view;
        }
    }
}
