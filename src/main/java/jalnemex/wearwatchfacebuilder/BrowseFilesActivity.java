/*
 * Lists the files in the app's internal storage, sorted by name, and lets the user open or delete
 * each one. onCreate reads the names into fileNames and hands that same list to FileListAdapter,
 * so adapter positions and fileNames indices line up. Tapping a row reaches the activity's
 * onClick, which turns the name into a content URI with a MIME type and sends a view intent. A
 * row's delete button removes the file from storage and from the list, then rebinds the rows.
 */
package jalnemex.wearwatchfacebuilder;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jalnemex.wearwatchfacebuilder.view.DividerItemDecoration;

public class BrowseFilesActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG = BrowseFilesActivity.class.getCanonicalName();

    /**
     * Sorted names of the internal files; the adapter holds this same list object, so it must
     * change only alongside the adapter's view of it.
     */
    private List<String> fileNames;

    private RecyclerView filesView;

    /**
     * Extracts the likely extension of a file name or url, ignoring any query string.
     *
     * @param url A file url that you want to get the extension of.
     * @return The lower-cased extension of a file, without the preceding `.', or null if
     *         there is none.
     */
    private String getFileExtension(String url){
        // Drops the query first, so "photo.PNG?v=2" becomes "photo.PNG" and yields "png".
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        // A name with no dot at all has no extension.
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            // Cuts at an encoded character, so "a.tar%20b" gives "tar".
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            // The last dot may sit in a directory part: "dir.v2/file" gives "v2/file" here and
            // "v2" after the cut.
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }

    /** Get the mime type of a file */
    private String getMimeType(String fileName) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = this.getFileExtension(fileName);
        // The platform map is tried first; "application/watchface" and "text/plain" are only
        // fallbacks when it knows no type for the extension.
        String mimeType = mime.getMimeTypeFromExtension(ext);
        if(mimeType != null) return mimeType;
        if ("watchface".equals(ext)) return "application/watchface";
        else return "text/plain";
    }

    // handle file clicks
    @Override
    public void onClick(View v) {
        // Looks the row up from the clicked view, since a row may be rebound to a different
        // position after deletions.
        int rowIndex = filesView.getChildAdapterPosition(v);
        // NO_POSITION is returned when the view is no longer tied to an adapter position, for
        // example while it is being removed.
        if (rowIndex == RecyclerView.NO_POSITION) return;
        // get the filename and the path to the file inside the app
        String fileName = fileNames.get(rowIndex);
        // Resolves the name against the app's internal files directory.
        File file = this.getFileStreamPath(fileName);

        // start an activity to handle the file
        Intent fileHandlerIntent = new Intent(Intent.ACTION_VIEW);
        String mimeType = getMimeType(fileName);
        // The URI is the authority string followed directly by the file's absolute path.
        fileHandlerIntent.setDataAndType(Uri.parse("content://jalnemex.wearwatchfacebuilder" + file.getAbsolutePath()), mimeType);
        fileHandlerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(fileHandlerIntent);
        } catch(ActivityNotFoundException e) {
            // ACTION_VIEW has no receiving activity for this data and type, so the user is told
            // instead of the activity failing.
            Toast.makeText(BrowseFilesActivity.this, "No handler for this type of file.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_files);

        // setup the action bar first
        getSupportActionBar().setTitle(R.string.action_browse_files);

        // get the list of internal files from the internal storage directory
        this.fileNames = new LinkedList<>(Arrays.asList(this.fileList()));
        // Alphabetical order; row positions follow this order.
        Collections.sort(this.fileNames);
        Log.i(LOG_TAG, "onCreate: " + this.fileNames.size() + " files exists.");

        // show file contents
        this.filesView = findViewById(R.id.files);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        this.filesView.addItemDecoration(dividerItemDecoration);
        this.filesView.setLayoutManager(new LinearLayoutManager(this));
        // Passing fileNames itself, not a copy, keeps onClick's index into fileNames valid for
        // adapter positions.
        BrowseFilesActivity.FileListAdapter fileListAdapter = new BrowseFilesActivity.FileListAdapter(this.fileNames);
        this.filesView.setAdapter(fileListAdapter);
    }

    /**
     * This is the adapter that combined with the RecyclerView will show the list of files in the
     * app's internal storage.
     */
    public class FileListAdapter extends RecyclerView.Adapter<BrowseFilesActivity.FileListAdapter.FileViewHolder> {
        private List<String> names;

        /**
         * Creates a list adapter.
         * @param names A list of file names within the application's internal storage
         */
        public FileListAdapter(List<String> names) {
            this.names = names;
            // Stable ids let RecyclerView match rows across notifyDataSetChanged; getItemId
            // supplies them from the file name.
            this.setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return this.names.size();
        }

        public class FileViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public FileViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

        @Override
        public long getItemId(int position) {
            // A null entry gets id 0 instead of failing on hashCode.
            if (this.names.get(position) == null) return 0;
            String fileName = this.names.get(position);
            // Derived from the name alone, so a file keeps its id after other rows are deleted.
            return fileName.hashCode();
        }

        @Override
        public void onBindViewHolder(final BrowseFilesActivity.FileListAdapter.FileViewHolder holder, int position) {
            String fileName = this.names.get(position);
            final TextView fileNameTextView = holder.itemView.findViewById(R.id.file_name);
            fileNameTextView.setText(fileName);

            int iconRes;
            // For example "clock.watchface" maps to "application/watchface" and gets the watch
            // icon, "bg.png" gets the image icon, and anything else gets the unknown icon.
            switch(getMimeType(fileName)) {
                case "image/png":
                    iconRes = R.drawable.file_image;
                    break;
                case "application/watchface":
                    iconRes = R.drawable.file_watch;
                    break;
                default:
                    iconRes = R.drawable.file_unknown;
                    break;
            }

            final ImageView fileIconImageView = holder.itemView.findViewById(R.id.file_icon);
            fileIconImageView.setImageResource(iconRes);

            holder.itemView.findViewById(R.id.file_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's current position at click time instead of using the bound
                    // position, which goes stale once earlier rows are deleted.
                    int rowIndex = filesView.getChildAdapterPosition(holder.itemView);
                    if (rowIndex == RecyclerView.NO_POSITION) return;
                    String fileName = fileNames.get(rowIndex);

                    // Delete the file from internal storage
                    deleteFile(fileName);
                    fileNames.remove(fileName);
                    names.remove(fileName);
                    // Rebinds every row so the remaining positions and delete listeners are
                    // refreshed.
                    notifyDataSetChanged();
                    Toast.makeText(BrowseFilesActivity.this, "File " + fileName + " successfully deleted.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public BrowseFilesActivity.FileListAdapter.FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.list_item_file, parent, false);
            // Each row's click goes to the activity's onClick; the delete button inside the row
            // has its own listener set during binding.
            view.setOnClickListener(BrowseFilesActivity.this);
            return new FileListAdapter.FileViewHolder(view);
        }
    }
}
