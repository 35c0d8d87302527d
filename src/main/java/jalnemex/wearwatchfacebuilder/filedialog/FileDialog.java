/*
 * Builds and shows a save dialog whose list walks the directory tree, starting at the external
 * storage root. Tapping a directory or the parent entry moves into it and refills the list;
 * tapping a file copies its name, minus a matching extension, into the name field. The directory
 * field is shared by the click handler, fill and the save button, so the path handed to the
 * callback is wherever browsing stopped.
 */
package jalnemex.wearwatchfacebuilder.filedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jalnemex.wearwatchfacebuilder.R;

/**
 * A save dialog: browses the directories on storage (showing the files with the given extensions),
 * takes a file name and hands the directory and the name, without extension, to the callback.
 */
public class FileDialog {
    private static final String PARENT = "..";

    private final Activity activity;
    private final FileCallback callback;
    private final String[] extensions;
    private int titleResource;
    /**
     * Put into the name field when show builds the dialog, so set it before calling show.
     */
    private String defaultFileName = "";
    /**
     * Updated as the user browses and kept between show calls, so a second show resumes in the
     * last directory.
     */
    private File directory = Environment.getExternalStorageDirectory();

    public FileDialog(Activity activity, FileDialogMode mode, FileCallback callback, String[] extensions) {
        this.activity = activity;
        this.callback = callback;
        this.extensions = extensions;
    }

    public void setTitleResource(int titleResource) {
        this.titleResource = titleResource;
    }

    public void setDefaultFileName(String defaultFileName) {
        this.defaultFileName = defaultFileName;
    }

    public void show() {
        final TextView pathView = new TextView(activity);
        final EditText nameView = new EditText(activity);
        nameView.setSingleLine();
        nameView.setText(defaultFileName);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String entry = adapter.getItem(position);
                // The parent entry resolves to getParentFile; fill adds that entry only when a
                // parent exists, so the result is non-null here.
                File file = PARENT.equals(entry) ? directory.getParentFile() : new File(directory, entry);
                // isDirectory is checked at click time, so an entry removed since the list was
                // filled takes the else branch and only sets the name.
                if (file.isDirectory()) {
                    directory = file;
                    fill(adapter, pathView);
                } else {
                    // Example: with ".json" among the extensions, tapping "face.json" puts "face"
                    // into the field.
                    nameView.setText(stripExtension(entry));
                }
            }
        });
        fill(adapter, pathView);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pathView);
        // Height 0 with weight 1 gives the list all the space left between the path label and the
        // name field.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(nameView);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // 0 means no title was set, so the dialog gets none.
        if (titleResource != 0) {
            builder.setTitle(titleResource);
        }
        builder.setView(layout);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.file_dialog_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The typed name is stripped again, so "face.json" with ".json" listed still
                // passes "face". An empty name is passed through as it is.
                callback.onFileSelected(directory.getAbsolutePath(), stripExtension(nameView.getText().toString()));
            }
        });
        builder.show();
    }

    /** Lists the parent entry, the sub-directories and the matching files of the current directory. */
    private void fill(ArrayAdapter<String> adapter, TextView pathView) {
        List<String> dirs = new ArrayList<>();
        List<String> files = new ArrayList<>();
        // listFiles returns null for an unreadable path; the list then holds only the parent
        // entry.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                // Directories are always listed; only plain files are filtered by extension.
                if (child.isDirectory()) {
                    dirs.add(child.getName());
                } else if (matches(child.getName())) {
                    files.add(child.getName());
                }
            }
        }
        // Each group sorts on its own in String order, which is case-sensitive, so "Zeta" comes
        // before "alpha".
        Collections.sort(dirs);
        Collections.sort(files);
        adapter.clear();
        // The root has no parent, so there is no ".." entry there.
        if (directory.getParentFile() != null) {
            adapter.add(PARENT);
        }
        adapter.addAll(dirs);
        adapter.addAll(files);
        pathView.setText(directory.getAbsolutePath());
    }

    private boolean matches(String name) {
        for (String extension : extensions) {
            // Case-insensitive suffix test: "FACE.JSON" matches ".json".
            if (name.toLowerCase().endsWith(extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private String stripExtension(String name) {
        // Cuts at the last dot, so "a.b.json" becomes "a.b".
        return matches(name) ? name.substring(0, name.lastIndexOf('.')) : name;
    }
}
