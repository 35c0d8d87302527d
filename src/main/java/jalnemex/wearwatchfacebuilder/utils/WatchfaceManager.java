/*
 * Keeps a process-wide cache of the user's saved watchfaces, keyed by watchface id, where each
 * entry is a Watchface2 file container. The cache is filled lazily from the files that
 * WatchfaceUtils lists. This happens the first time a method calls loadWatchfaces, which reads
 * files through the static appContext, so setAppContext must run before any method that touches
 * saved watchfaces. Imports copy the incoming bytes to a private "download.watchface" file, load
 * it, give the model a fresh random id, save it as a new container and delete the temporary file.
 * Default watchfaces and templates are built from bundled assets and are not put in the cache.
 */
package jalnemex.wearwatchfacebuilder.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.wearable.Asset;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.watchface.WatchfaceUtils;
import app.watchface2.Resource;
import app.watchface2.Watchface;
import app.watchface2.Watchface2;
import app.watchface.layer.props.LayerPropDefs;
import app.watchface.layer.props.LayerSerializer;
import jalnemex.shared.watchface.layer.WatchfaceLayer;
import jalnemex.wearwatchfacebuilder.R;
import jalnemex.wearwatchfacebuilder.model.WatchfaceTemplate;

public class WatchfaceManager {
	
	private static final String logTag = WatchfaceManager.class.getCanonicalName();
	/**
	 * Null until loadWatchfaces first runs; the null value is what marks the cache as not yet
	 * loaded.
	 */
	private static HashMap<String, Watchface2> watchfaces;
	/**
	 * Set through setAppContext and used for every file operation on cached containers.
	 */
	private static Context appContext;

	public static Asset toAsset(Watchface watchface) throws IOException {
		loadWatchfaces();
		// The watchface must already be saved, so that its id is a cache key; the asset holds the
		// container's raw bytes.
		return Asset.createFromBytes(watchfaces.get(watchface.id).readBytes(appContext));
	}

    public static Watchface createDefaultWatchface(Context context)
            throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {

        // read resource files.
        List<Resource> resources = new ArrayList<>();
        // AssetManager.list may return null, which requireNonNull turns into an exception. Every
        // file under template/layer/res is read fully into memory under its file name and passed
        // to each layer loader.
        for (String resource : Objects.requireNonNull(context.getAssets().list("template/layer/res"))) {
            byte[] bytes = WatchfaceUtils.readStream(context.getAssets().open("template/layer/res/" + resource));
            resources.add(new Resource(resource, bytes));
            Log.d(logTag, "getLayerTemplates: Resource [" + resource + "] successfully readed.");
        }
        Log.i(logTag, "getLayerTemplates: " + resources.size() + " resources readed.");

        // load layers.
        Watchface watchface = new Watchface();
        watchface.replaceLayer(loadLayer(context, R.string.tmpl_layer_number_markers, "marker_image.json", resources));
        watchface.replaceLayer(loadLayer(context, R.string.tmpl_layer_hour_hand, "hour_hand.json", resources));
        watchface.replaceLayer(loadLayer(context, R.string.tmpl_layer_minute_hand, "minute_hand.json", resources));
        watchface.replaceLayer(loadLayer(context, R.string.tmpl_layer_second_hand, "second_hand.json", resources));
        return watchface;
    }

    public static Watchface importFromUri(Context context, Uri watchfaceUri) {
        try {
            if ("content".equals(watchfaceUri.getScheme())) {
                // save file.
                FileOutputStream output = context.openFileOutput("download.watchface", Context.MODE_PRIVATE);
                try {
                    // The whole input is buffered in memory before it is written. The finally
                    // block closes the output even if reading fails.
                    output.write(WatchfaceUtils.readStream(context.getContentResolver().openInputStream(watchfaceUri)));
                    output.flush();
                }
                finally {
                    output.close();
                }

                // load watchface from file.
                Watchface2 w2f = Watchface2.loadFromFile(context, "download.watchface");
                // The container is reloaded before getModel so that the model reflects the file
                // just written.
                w2f.reload(context);
                Watchface wf = w2f.getModel();
                // A random id replaces the imported one, so saveWatchface takes its create branch
                // instead of overwriting a cached watchface that has the same id.
                wf.id = UUID.randomUUID().toString();

                // save watchface in internal memory.
                saveWatchface(wf);
                // delete downloaded file.
                w2f.deleteFiles(context);
                // return watchface object.
                return wf;
            }
            return null;
        }
        catch (Exception ex) {
            // Any failure is logged and reported to the caller as a null result.
            Log.e(logTag, "downloadFromUri: Error downloading watchface", ex);
            return null;
        }
    }

    public static Watchface importFromStream(Context context, FileInputStream watchfaceStream) {
        try {
            // save file.
            FileOutputStream output = context.openFileOutput("download.watchface", Context.MODE_PRIVATE);

            FileChannel src = watchfaceStream.getChannel();
            FileChannel dest = output.getChannel();
            try {
                // Copies src.size() bytes starting at position 0. Only the output is closed here;
                // the caller's stream is left open.
                src.transferTo(0L, src.size(), dest);
            }
            finally {
                output.close();
            }

            // load watchface from file.
            Watchface2 w2f = Watchface2.loadFromFile(context, "download.watchface");
            w2f.reload(context);
            Watchface wf = w2f.getModel();
            wf.id = UUID.randomUUID().toString();

            // save watchface in internal memory.
            saveWatchface(wf);
            // delete downloaded file.
            w2f.deleteFiles(context);
            // return watchface object.
            return wf;
        }
        catch (Exception ex) {
            Log.e(logTag, "downloadFromUri: Error downloading watchface", ex);
            return null;
        }
    }

    public static Watchface getWatchface(String watchfaceId) {
		loadWatchfaces();
		// An unknown id throws NullPointerException rather than returning null.
		return Objects.requireNonNull(watchfaces.get(watchfaceId)).getModel();
	}

	public static List<Watchface> getAllWatchfaces() {
		loadWatchfaces();
		List<Watchface> wfl = new ArrayList<>();
		// The list order follows HashMap iteration, not file order or save order.
		for (Watchface2 wf2 : watchfaces.values()) {
			wfl.add(wf2.getModel());
		}
		return wfl;
	}

    private static WatchfaceLayer loadLayer(Context context, int titleResId, String assetName, List<Resource> assets)
            throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException,
                NoSuchMethodException, InvocationTargetException, JSONException {
        InputStream assetStream = context.getAssets().open("template/layer/"+assetName);
        String assetJson = new String(WatchfaceUtils.readStream(assetStream));
        // The layer JSON is deserialized against the shared resource list, and its NAME property
        // is then replaced by the localized title.
        WatchfaceLayer layer = LayerSerializer.layerFromJson(new JSONObject(assetJson), assets);
        layer.setProperty(LayerPropDefs.NAME, context.getString(titleResId));
        return layer;
    }

	private static WatchfaceTemplate loadTemplate(Context context, int titleResourceId, String assetName) throws IOException, JSONException {
		// Templates are read straight from assets and never enter the cache.
		Watchface2 w2f = Watchface2.load(context, context.getAssets().open("template/watchface/" + assetName));
        return new WatchfaceTemplate(w2f, context.getString(titleResourceId));
	}
    
    public static void exportWatchface(Context context, Watchface watchface, String path, String name) throws IOException {
    	loadWatchfaces();
    	// Only saved watchfaces have a container; others are rejected with
    	// IllegalArgumentException.
    	if (watchfaces.containsKey(watchface.id)) {
    		Watchface2 w2f = watchfaces.get(watchface.id);
    		w2f.copyTo(context, path, name);
    	} else {
    		throw new IllegalArgumentException("The file container for watchface "+watchface+" could not be found. You have to save the watchface.");
    	}
    }

    /**
     * Get how many watchfaces the user own.
     * @return number of user watchfaces.
     */
    public static int getCount() {
		// Does not trigger loading, so it returns 0 until another call has filled the cache.
		return watchfaces == null ? 0 : watchfaces.size();
	}
    
    public static List<WatchfaceTemplate> getWatchfaceTemplates(Context context) {
    	List<WatchfaceTemplate> templates = new ArrayList<>();
		try{			
			// One try covers all four loads, so a failure stops the rest. For example, if the
			// digital template fails, the list holds only the analog one.
			templates.add(loadTemplate(context, R.string.tmpl_watchface_analog_watch, "analog_watch.watchface"));
			templates.add(loadTemplate(context, R.string.tmpl_watchface_digital_watch, "digital_watch.watchface"));
			templates.add(loadTemplate(context, R.string.tmpl_watchface_photo_watch, "photo_watch.watchface"));
			templates.add(loadTemplate(context, R.string.tmpl_watchface_photo_analog_watch, "photo_watch_analog.watchface"));
		}catch(JSONException | IOException e){
			Log.e(logTag, "getWatchfaceTemplates: Error reading templates from assets.", e);
		}
		return templates;
    }
    
    public static void deleteWatchface(Watchface watchface) {
    	loadWatchfaces();
    	// Removing an unknown id yields null and nothing is deleted.
    	Watchface2 w2f = watchfaces.remove(watchface.id);
    	if (w2f != null) {
    		w2f.deleteFiles(appContext);
    		Log.d(logTag, "Watchface ["+watchface.id+"] deleted.");
    	}
    }
    
    private static void loadWatchfaces() {
    	if (watchfaces == null) {
    		watchfaces = new HashMap<>();

    		// Each file is handled in its own try, so a file that fails to load is logged and
    		// skipped without stopping the others.
    		for (String file : WatchfaceUtils.listWatchfaceFiles(appContext)) {
	    		try {
	    			Log.d(logTag, "Load watchface from file ["+file+"].");
	    			Watchface2 w2f = Watchface2.loadFromFile(appContext, file);
	    			// The first file loaded for an id wins. Any later file with the same id has
	    			// its files deleted.
	    			if (watchfaces.containsKey(w2f.getModel().id)) {
	    				w2f.deleteFiles(appContext);
	    				Log.w(logTag, "Duplicate watchface ["+w2f.getModel().id+"] (File = "+file+") deleted.");
	    				continue;
	    			}
	    			
	    			watchfaces.put(w2f.getModel().id, w2f);
	    			Log.i(logTag, "Watchface from file ["+file+"] successfully load.");
				}
	    		catch (Exception e) {
					Log.w(logTag, "Error loading watchface from file '"+file+"'.", e);
				}
    		}
    	}
    }

    public static void setAppContext(Context context) {
		appContext = context;
	}

	public static void reloadWatchface(Watchface watchface) throws IOException, JSONException {
		// A watchface that is not persisted has no container to reload from.
		if (!watchface.isPersisted())
			return;

        // Only ids already in the cache are reloaded; any other id is ignored.
        if (watchfaces.containsKey(watchface.id)) {
            watchfaces.get(watchface.id).reload(appContext);
		}
	}

    public static void saveWatchface(Watchface watchface) {
        try {
            loadWatchfaces();
            // The model is prepared before the container lookup, so both branches write the
            // prepared state.
            watchface.prepareForSave();
            Watchface2 w2f;
            // An existing container is reused with the new model. Otherwise a container is created
            // and cached under the watchface id.
            if (watchfaces.containsKey(watchface.id)) {
                w2f = watchfaces.get(watchface.id);
                w2f.setModel(watchface);
            } else {
                w2f = Watchface2.create(appContext, watchface);
                watchfaces.put(watchface.id, w2f);
            }

            // IO and JSON errors are logged rather than thrown, so callers cannot tell whether the
            // save succeeded.
            w2f.save(appContext, Context.MODE_PRIVATE);
            Log.d(logTag, "Watchface " + watchface + " successfully saved.");
        } catch (IOException | JSONException e) {
            Log.e(logTag, "Watchface " + watchface + " could not be saved.", e);
        }
    }
}
