/*
 * Reads and writes a watchface as a ZIP archive whose first bytes are inverted, holding
 * definition.json, a preview image and resource files under res/. Loading reads the whole stream
 * into memory and undoes the inversion. loadZipEntries then walks the entries into the shared
 * fields definitionJson, previewPath, preview and resources, the Watchface model is built from
 * them, and the parsed definition and resources are cleared. saveAs goes the other way: it renders
 * a fresh preview from the model, zips definition, preview and resources into memory, inverts the
 * leading bytes and writes the result to app-private storage under a sanitized name.
 */
package app.watchface2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import app.watchface.LayerRenderer;
import app.watchface.WatchfaceUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;

public class Watchface2
{
    private static final String TAG = Watchface2.class.getName();
    private Context context;
    private Watchface model;
    /**
     * Absolute path of the preview PNG in app-private storage; stays null when the preview was
     * only decoded into memory.
     */
    private String previewPath;
    /**
     * Name of the stored .watchface file; null after load from an external stream until saveAs
     * assigns one.
     */
    private String fileName = null;
    /**
     * These two hold parsed data only between loadZipEntries and clearParsedData.
     */
    private String definitionJson;
    private List<Resource> resources;
    /**
     * Created by saveAs; renderPreview depends on it and on layout.
     */
    private LayerRenderer renderer = null;
    private FrameLayout layout = null;
    private Bitmap preview = null;

    private Watchface2(Context context, String fileName, Watchface model)
    {
        super();
        this.fileName = fileName;
        this.context = context;
        this.model = model;
    }

    /**
     * A known file name means only the definition and preview are taken, and the preview is
     * extracted to disk next to the file instead of being held in memory.
     */
    private Watchface2(Context context, String fileName, ZipInputStream inputStream) throws IOException, JSONException
    {
        this.fileName = fileName;
        this.context = context;
        this.loadZipEntries(inputStream, false);
        model = new Watchface(definitionJson, previewPath);
        clearParsedData();
    }

    /**
     * fileName is null here, so loadZipEntries keeps the preview as an in-memory Bitmap, and the
     * resources are read and handed to the model.
     */
    private Watchface2(Context context, InputStream inputStream) throws IOException, JSONException
    {
        this.context = context;
        // load watchface from an external file
        this.loadZipEntries(new ZipInputStream(inputStream), true);
        model = new Watchface(definitionJson, previewPath);
        model.loadDefinition(definitionJson, resources);
        clearParsedData();
    }

    /**
     * Inflates the model at the current calendar time into the already laid-out frame and draws it
     * once.
     */
    private Bitmap renderPreview(Context context, Watchface model)
    {
        renderer.inflate(context, layout, model, WatchfaceUtils.newCalendar());
        return renderer.renderToBitmap(layout);
    }

    public static Watchface2 load(Context context, InputStream inputStream) throws IOException, JSONException
    {
        return new Watchface2(context, invertFirstBytes(inputStream));
    }

    /**
     * The whole file is copied into memory before the finally block closes it, so the returned
     * stream stays readable afterwards.
     */
    private static InputStream openStream(Context context, String fileName) throws IOException
    {
        InputStream input = context.openFileInput(fileName);
        try
        {
            return invertFirstBytes(input);
        }
        finally
        {
            input.close();
        }
    }

    /**
     * Reads the input to its end, undoes the inversion on the buffered copy and serves it from
     * memory; this method does not close the input.
     */
    private static InputStream invertFirstBytes(InputStream input) throws IOException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;

        while ((length = input.read(buffer)) != -1)
        {
            outputStream.write(buffer, 0, length);
        }

        // toByteArray creates a copy byte array, that is why we now can change the values of the first bytes
        byte[] outputArray = outputStream.toByteArray();
        invertFirstBytes(outputArray);
        return new ByteArrayInputStream(outputArray);
    }

    /**
     * With addResources false, res/ entries are skipped, so only the definition and preview are
     * taken. Entries other than definition.json, preview.jpg and res/ are logged and ignored. Each
     * call replaces resources with a new list.
     */
    private void loadZipEntries(ZipInputStream zipInputStream, boolean addResources) throws IOException
    {

        this.resources = new ArrayList<Resource>();
        List<String> resourcePaths = new ArrayList<String>();
        ZipEntry zipEntry = null;
        byte[] buffer = new byte[2048];

        while ((zipEntry = zipInputStream.getNextEntry()) != null)
        {
            Log.d(TAG, "Found file '" + zipEntry.getName() + "' in zip file '" + fileName + "'.");

            if (zipEntry.getName().equals("definition.json"))
            {
                this.definitionJson = new String(readEntryBytes(zipInputStream), StandardCharsets.UTF_8);
                Log.d(TAG, "File '" + zipEntry.getName() + "' successfully loaded.");
            }
            else if (zipEntry.getName().equals("preview.jpg"))
            {
                // A known file name sends the preview to disk as <fileName>.png; without one it is
                // decoded into memory.
                if (this.fileName != null)
                {
                    File outputFile = context.getFileStreamPath(this.fileName + ".png");
                    // store preview path
                    this.previewPath = outputFile.getAbsolutePath();

                    // an already existing preview file is kept
                    if (!outputFile.exists())
                    {
                        // Streams the entry to the file until the entry's end. When the file
                        // already exists this block is skipped, and getNextEntry moves past the
                        // unread entry.
                        try
                        {
                            Log.d(TAG, "loadZipEntries: Write preview image to file [" + this.previewPath + "].");
                            FileOutputStream outputStream = new FileOutputStream(outputFile);
                            BufferedOutputStream bos = new BufferedOutputStream(outputStream, buffer.length);
                            try
                            {
                                int count;
                                while ((count = zipInputStream.read(buffer, 0, buffer.length)) != -1)
                                {
                                    bos.write(buffer, 0, count);
                                }
                                bos.flush();
                            }
                            finally
                            {
                                bos.close();
                            }
                            this.previewPath = context.getFileStreamPath(fileName + ".png").getAbsolutePath();
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "loadZipEntries: Error creating preview image.", e);
                            // A partial preview is removed, so the next load writes it again.
                            outputFile.delete();
                        }
                    }
                }
                else
                {
                    Log.i(TAG, "loadZipEntries: extract preview image and hold in cache.");
                    byte[] previewJpg = readEntryBytes(zipInputStream);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A mutable Bitmap can be drawn on after decoding.
                    options.inMutable = true;
                    this.preview = BitmapFactory.decodeByteArray(previewJpg, 0, previewJpg.length, options);
                }

                Log.d(TAG, "File '" + zipEntry.getName() + "' successfully loaded.");
            }
            else if (addResources && zipEntry.getName().startsWith("res/")) // resource files
            {
                // Only the first of several entries with the same path is kept.
                if (resourcePaths.contains(zipEntry.getName()))
                {
                    Log.w(TAG, "loadZipEntries: The file [" + zipEntry.getName() + "] is a duplicate and already loaded. " +
                            "The doublet will be missing on the next save of the watchface.");
                    continue;
                }
                // read the resource into memory
                byte[] resourceBytes = readEntryBytes(zipInputStream);
                // replace removes every "res/" in the name, e.g. "res/icon.png" becomes
                // "icon.png", which Resource then splits into base and extension.
                String fileKey = zipEntry.getName().replace("res/", "");
                resources.add(new Resource(fileKey, resourceBytes));
                resourcePaths.add(zipEntry.getName());
                Log.d(TAG, "File '" + zipEntry.getName() + "' successfully loaded.");
            }
            else
            {
                Log.d(TAG, "Loading of ressource file '" + zipEntry.getName() + "' skipped.");
            }
        }

        resourcePaths.clear();
        zipInputStream.close();
    }

    /**
     * The entry is left open; the next putNextEntry or the final close of the ZipOutputStream
     * closes it.
     */
    private void writeZipEntry(ZipOutputStream out, String key, byte[] bytes) throws IOException
    {
        Log.v(TAG, "Adding: " + key);
        BufferedInputStream origin = null;
        byte[] buffer = new byte[2048];
        int count;
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        origin = new BufferedInputStream(bais, buffer.length);
        out.putNextEntry(new ZipEntry(key));
        while ((count = origin.read(buffer, 0, buffer.length)) != -1)
        {
            out.write(buffer, 0, count);
        }
        origin.close();
    }

    /**
     * ZipInputStream returns -1 at the end of the current entry, not of the archive, so this
     * yields exactly one entry's bytes; closeEntry then positions the stream for getNextEntry.
     */
    private byte[] readEntryBytes(final ZipInputStream is) throws IOException
    {
        byte[] buffer = new byte[2048];
        int count;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        while ((count = is.read(buffer, 0, buffer.length)) != -1)
        {
            result.write(buffer, 0, count);
        }
        is.closeEntry();

        return result.toByteArray();
    }

    /**
     * Inverts the first bytes of the array in place; their count is derived from the last ten bytes.
     */
    private static byte[] invertFirstBytes(byte[] byteArray)
    {
        int firstBreak = 10;
        int bytesOffset = 137;
        // Scans at most the last ten bytes, fewer for shorter arrays. Each negative byte is
        // complemented, so every byte adds 0 to 127 and the count runs from 137 up to 1407.
        // Example: last bytes 5 and -3 with the rest 0 add 5 and 2, giving 144.
        for (int i = byteArray.length - 1; i > byteArray.length - firstBreak - 1 && i >= 0; i--)
        {
            int value = byteArray[i];
            if (value < 0)
            {
                value = ~value;
            }
            bytesOffset = value + bytesOffset;
        }
        Log.d(TAG, "invertFirstBytes: " + bytesOffset + " bytes are flipped at the start of the file.");

        // The count is capped at the array length. Because the last ten bytes decide the count, a
        // second call gets the same count and restores the array whenever the flipped prefix stays
        // clear of them; saveAs inverts and the loaders undo it this way.
        int flipCount = Math.min(bytesOffset, byteArray.length);
        for (int i = 0; i < flipCount; i++)
        {
            byteArray[i] = (byte) ~byteArray[i];
        }

        return byteArray;
    }

    public static Watchface2 create(Context context, Watchface model)
    {
        // Built the same way saveAs builds a default name, so saving with an unchanged name and id
        // keeps this file name.
        String fileName = WatchfaceUtils.sanitizeFileName(buildFileName(model)) + ".watchface";
        return new Watchface2(context, fileName, model);
    }

    public static Watchface2 loadFromFile(Context context, String fileName) throws IOException, JSONException
    {
        InputStream inputStream = openStream(context, fileName);
        return new Watchface2(context, fileName, new ZipInputStream(inputStream));
    }

    private static String buildFileName(Watchface model)
    {
        // Name, a hyphen, then id: name "Clock" and id 7 give "Clock-7".
        return String.format("%s-%s", model.name, model.id);
    }

    private void clearParsedData()
    {
        // After this the definition and resources live only in the model.
        this.definitionJson = null;
        this.resources = null;
    }

    public Watchface getModel()
    {
        return model;
    }

    /*- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
     * Methods
     * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

    public void deleteFiles(Context context)
    {
        // Delete the internal file
        if (this.fileName != null)
        {
            context.deleteFile(this.fileName);
            Log.i(TAG, "Watchface file [" + this.fileName + "] successfully deleted.");
        }
        // Delete the preview image
        if (this.previewPath != null)
        {
            // Both deletions go by bare file name in app-private storage, so the preview path is
            // reduced to its file name.
            File f = new File(previewPath);
            context.deleteFile(f.getName());
            Log.d(TAG, "deleteFile: Preview image [" + this.previewPath + "] deleted.");
        }
    }

    /**
     * A null name makes saveAs build one from the model's name and id, so the file is renamed
     * whenever those differ from the current name.
     */
    public void save(Context context, int mode) throws IOException, JSONException
    {
        saveAs(context, mode, null);
    }



    public void saveAs(Context context, int mode, String newName) throws IOException, JSONException
    {
        byte[] entryBytes;

        // Checked before anything is rendered, deleted or written.
        if (model.isCheap()) throw new IllegalArgumentException("The stored Watchface is a cheap object and can not be saved to file.");

        this.renderer = new LayerRenderer();
        this.layout = new FrameLayout(context);
        this.layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Measuring and laying out at FACE_SIZE by FACE_SIZE gives the frame real bounds before
        // renderPreview draws into it.
        this.layout.measure(View.MeasureSpec.makeMeasureSpec(LayerRenderer.FACE_SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(LayerRenderer.FACE_SIZE, View.MeasureSpec.EXACTLY));
        this.layout.layout(0, 0, LayerRenderer.FACE_SIZE, LayerRenderer.FACE_SIZE);

        String definitionJson = model.toJson().toString();
        Bitmap bitmap = renderPreview(context, model);
        List<Resource> layerResources = model.getResources();

        // Example: newName null and model "Clock" with id 7 give sanitizeFileName("Clock-7") +
        // ".watchface".
        newName = newName != null ? newName : buildFileName(model);
        newName = WatchfaceUtils.sanitizeFileName(newName) + ".watchface";
        // The comparison ignores case. deleteFiles reads this.fileName, so it must run before the
        // assignment below, and with no earlier name no file is deleted.
        if (!newName.equalsIgnoreCase(this.fileName))
        {
            // Delete the old watchface file
            deleteFiles(context);
            Log.i(TAG, "Watchface with old file name '" + this.fileName + "' was deleted.");
        }
        this.fileName = newName;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
        ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);

        // - - - - - - - - - - - - - - - Add Zip-Entry Definition - - - - - - - - - - - - - - - - -
        entryBytes = definitionJson.getBytes(StandardCharsets.UTF_8);
        // These entry names must match the ones loadZipEntries looks for.
        writeZipEntry(zipOutputStream, "definition.json", entryBytes);

        // - - - - - - - - - - - - - - - Add Zip-Entry Preview - - - - - - - - - - - - - - - - -

        if (bitmap != null)
        {
            entryBytes = WatchfaceUtils.toPngBytes(bitmap);
            // The PNG bytes are stored under preview.jpg, the name loadZipEntries matches;
            // BitmapFactory detects the format from the bytes.
            writeZipEntry(zipOutputStream, "preview.jpg", entryBytes);

            // A preview file on disk is only rewritten when one already existed. It then follows
            // the new file name, in the model as well.
            if (this.previewPath != null)
            {
                this.previewPath = this.context.getFileStreamPath(fileName + ".png").getAbsolutePath();
                model.setPreviewPath(this.previewPath);

                FileOutputStream fos = null;
                try
                {
                    // A failed write is only logged; the preview inside the ZIP is unaffected.
                    fos = new FileOutputStream(previewPath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "saveAs: Error creating new preview image.", e);
                }
                finally
                {
                    try
                    {
                        if (fos != null) fos.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                Log.i(TAG, "saveAs: No seperate preview image for watchface " + model + " generated.");
            }
        }

        // - - - - - - - - - - - - - - - Add Zip-Entries Resources - - - - - - - - - - - - - - - - -
        List<String> paths = new ArrayList<String>();

        for (Resource resource : layerResources)
        {
            // Resources whose file names collide are written once; the first in the list wins.
            String path = "res/" + resource.getFileName();
            if (paths.contains(path))
            {
                Log.w(TAG, "saveAs: The resource [" + path + "] already present in the zip file. the resource is ignored.");
                continue;
            }
            writeZipEntry(zipOutputStream, path, resource.getData());
            paths.add(path);
        }
        paths.clear();

        // close the ZIP file
        zipOutputStream.close();

        // toByteArray creates a copy byte array, that is why we now can change the values of the first bytes
        byte[] outputArray = outputStream.toByteArray();
        // Closing the ZIP stream above flushed it through the buffered stream, so the array holds
        // the complete archive before inversion.
        invertFirstBytes(outputArray);

        // Write the final file
        FileOutputStream fos = context.openFileOutput(this.fileName, mode);
        try
        {
            fos.write(outputArray);
            fos.flush();
        }
        finally
        {
            fos.close();
        }

        // Runs only after the bitmap has been zipped and the file written.
        this.renderer.recycleBitmap();

        Log.i(TAG, "Watchface " + model + " was written to file [" + newName + "].");
    }

    public void copyTo(Context context, String path, String name) throws IOException
    {
        // Copies the stored bytes unchanged, leading bytes still inverted, so the copy is in the
        // form load reads.
        FileInputStream fis = context.openFileInput(this.fileName);
        name += ".watchface";
        String newFilePath = path + File.separator + name;
        FileOutputStream fos;
        try
        {
            fos = new FileOutputStream(new File(newFilePath));
        }
        catch (IOException e)
        {
            // The input is closed before rethrowing when the target cannot be opened.
            fis.close();
            throw e;
        }
        FileChannel src = fis.getChannel();
        FileChannel dest = fos.getChannel();

        try
        {
            src.transferTo(0, src.size(), dest);
        }
        finally
        {
            fis.close();
            fos.close();
        }
    }


    public void setModel(Watchface model)
    {
        this.model = model;
    }

    public Bitmap getPreview()
    {
        return preview;
    }

    public byte[] readBytes(Context androidContext) throws IOException
    {
        if (this.fileName == null)
            throw new IllegalArgumentException("The watchface was not loaded from a file. So no asset can be created.");

        // Returns the bytes as stored on disk, with the leading bytes still inverted.
        return WatchfaceUtils.readStream(androidContext.openFileInput(this.fileName));
    }

    public void reload(Context context) throws IOException, JSONException
    {
        if (this.fileName == null)
            throw new IllegalArgumentException("The watchface was not loaded from a file. So no asset can be created.");

        InputStream inputStream = openStream(context, this.fileName);
        // Unlike loadFromFile, this also reads resources and hands them with the definition to the
        // existing model.
        loadZipEntries(new ZipInputStream(inputStream), true);
        model.loadDefinition(this.definitionJson, this.resources);
        clearParsedData();
    }
}
