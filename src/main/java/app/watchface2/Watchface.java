/*
 * Holds a watchface's metadata and its ordered layer list, and moves them between JSON and memory.
 * The metadata constructor builds a cheap model; loadDefinition then rebuilds the layers through
 * LayerSerializer, linking each one to this model, and toJson writes them back with their class
 * names. Layers share the model's context, dimmed flag and tag calendar. Edits are committed or
 * reverted per layer through applyChanges and discardChanges, and release frees layer resources
 * before dropping the layers.
 */
package app.watchface2;

import android.content.Context;
import android.util.Log;

import app.watchface.WatchfaceUtils;
import app.watchface.layer.props.LayerSerializer;
import app.watchface.time.WatchCalendar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalnemex.shared.watchface.layer.WatchfaceLayer;

/**
 * The watchface model: id, name, modified time and its layers in z-order. A "cheap" model holds
 * only the metadata of a stored definition (and its preview path) until loadDefinition runs.
 */
public class Watchface implements Comparable<Watchface> {
    private static final String TAG = Watchface.class.getName();

    /**
     * equals and hashCode dereference id, so it must stay non-null. Changing it while the model
     * sits in a hash set or map leaves the model unfindable there.
     */
    public String id;
    public String name;
    private long modifiedTime;
    private String previewPath;
    private final ArrayList<WatchfaceLayer> layers = new ArrayList<>();
    /**
     * False for models built from metadata only; isCheap returns its inverse.
     */
    private boolean loaded;
    /**
     * True once read from storage or after prepareForSave.
     */
    private boolean persisted;
    private Context context;
    /**
     * Null means getTagData builds a fresh calendar on every call.
     */
    private WatchCalendar tagData;
    private boolean dimmed;

    /** A new blank watchface with a fresh id. */
    public Watchface() {
        this.id = UUID.randomUUID().toString();
        this.name = "Watchface";
        this.modifiedTime = System.currentTimeMillis();
        this.previewPath = null;
        this.loaded = true;
    }

    /** Reads only the metadata of a definition.json; the layers wait for loadDefinition. */
    public Watchface(String definitionJson, String previewPath) throws JSONException {
        JSONObject json = new JSONObject(definitionJson);
        this.id = json.getString("id");
        // Only id is required: a missing id throws JSONException. A missing name or modified time
        // falls back to the empty string or 0, and 0 sorts such a model last.
        this.name = json.optString("name", "");
        this.modifiedTime = json.optLong("modified", 0);
        this.previewPath = previewPath;
        this.persisted = true;
    }

    public void loadDefinition(String definitionJson, List<Resource> resources) throws JSONException {
        JSONArray array = new JSONObject(definitionJson).optJSONArray("layers");
        // Clears first, so calling this again replaces the layers instead of appending to them.
        layers.clear();
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                WatchfaceLayer layer = LayerSerializer.layerFromJson(array.getJSONObject(i), resources);
                layer.setWatchface(this);
                layers.add(layer);
            } catch (JSONException e) {
                throw e;
            } catch (Exception e) {
                Log.e(TAG, "Layer " + i + " of watchface [" + id + "] can't be loaded.", e);
            }
        }
        loaded = true;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("modified", modifiedTime);
        JSONArray array = new JSONArray();
        for (WatchfaceLayer layer : layers) {
            // layerFromJson needs the class name, which the layer's own JSON does not hold.
            array.put(layer.getJSONObject().put("__class", layer.getClass().getName()));
        }
        json.put("layers", array);
        return json;
    }

    public List<Resource> getResources() {
        // Collects every layer's resources in z-order; duplicates across layers are kept.
        List<Resource> resources = new ArrayList<>();
        for (WatchfaceLayer layer : layers) {
            resources.addAll(layer.getResources());
        }
        return resources;
    }

    public boolean isCheap() {
        return !loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Drops the layers and their resources; the model is cheap again. */
    public void unload() {
        layers.clear();
        loaded = false;
    }

    public boolean isPersisted() {
        return persisted;
    }

    /**
     * Stamps the current time, so after saving this model sorts first in compareTo.
     */
    public void prepareForSave() {
        modifiedTime = System.currentTimeMillis();
        persisted = true;
    }

    /**
     * Releases each layer's resources before unload clears the list; unload alone drops the layers
     * without releasing them.
     */
    public void release() {
        for (WatchfaceLayer layer : layers) {
            layer.releaseResources();
        }
        unload();
    }

    public Context getContext() {
        return context;
    }

    /** Binds the context the layers render and resolve their values with. */
    public void setContext(Context context) {
        this.context = context;
    }

    /** The time used for {tag} expansion: the one set by the renderer, else now. */
    public WatchCalendar getTagData() {
        // Without a calendar set by the renderer, each call returns a new one, so two calls can
        // see different times.
        return tagData != null ? tagData : WatchfaceUtils.newCalendar();
    }

    public void setTagData(WatchCalendar tagData) {
        this.tagData = tagData;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public WatchfaceLayer getLayer(String layerId) {
        for (WatchfaceLayer layer : layers) {
            // Matches ids ignoring case and returns the first hit, or null if none matches.
            if (layer.getId().equalsIgnoreCase(layerId)) return layer;
        }
        return null;
    }

    /** The live list in z-order. */
    public ArrayList<WatchfaceLayer> getLayers() {
        // Changing this list changes the draw order and the toJson output directly.
        return layers;
    }

    /** Replaces the layer with the same id, or appends it. */
    public void replaceLayer(WatchfaceLayer layer) {
        layer.setWatchface(this);
        // indexOf finds the match through WatchfaceLayer.equals. A found layer keeps its
        // z-position; a new one goes last.
        int index = layers.indexOf(layer);
        if (index >= 0) layers.set(index, layer);
        else layers.add(layer);
    }

    public void applyChanges() {
        for (WatchfaceLayer layer : layers) {
            layer.applyChanges();
        }
    }

    public void discardChanges() {
        for (WatchfaceLayer layer : layers) {
            layer.revertUnsavedChange();
        }
    }

    public void setModifiedTime(WatchCalendar time) {
        this.modifiedTime = time.getTimeInMillis();
    }

    /** Newest first, then by name. */
    @Override
    public int compareTo(Watchface other) {
        // The arguments are swapped to sort by time descending: modified 200 sorts before 100.
        // String.valueOf turns a null name into "null", so ties never throw.
        int c = Long.compare(other.modifiedTime, modifiedTime);
        return c != 0 ? c : String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
    }

    @Override
    public boolean equals(Object obj) {
        // Only the id counts, so a cheap model and a loaded model of the same definition are
        // equal.
        return obj instanceof Watchface && id.equals(((Watchface) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
