/*
 * Converts layers to and from JSON. Writing stores each property under its definition key, with
 * enums stored as their names and resource-backed values stored as resource keys. Reading creates
 * the layer class named in __class through its (JSONObject, List) constructor. loadProperties
 * first rewrites legacy attributes in the JSON, then reads each property according to its declared
 * type, falling back to the property's default when a key is missing or can't be read. Every read
 * sets the value quietly, so no change listeners run while loading.
 */
package app.watchface.layer.props;

import android.util.Base64;
import android.util.Log;

import app.watchface2.Alignment;
import app.watchface2.DisplayMode;
import app.watchface2.PaintStyle;
import app.watchface2.Resource;
import app.watchface2.ShapeType;
import app.watchface2.TextEffect;
import app.watchface2.TextTransform;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import jalnemex.shared.watchface.layer.WatchfaceLayer;

public class LayerSerializer {

    private static final String LOG_TAG = LayerSerializer.class.getName();

    /**
     * Matches on base name and returns a new Resource built from the match rather than the list's
     * own instance; returns null when nothing matches.
     */
    private static Resource findResource(List<Resource> resources, String name)
    {
        for (Resource resource : resources) {
            if (resource.getBaseName().equals(name))
                return new Resource(resource);
        }

        return null;
    }

    public static JSONObject layerToJson(WatchfaceLayer layer) throws JSONException {
        JSONObject json = new JSONObject();

        for (LayerProperty prop : layer.getAllProperties())
            writeProperty(json, prop);

        return json;
    }

    public static WatchfaceLayer layerFromJson(JSONObject json, List<Resource> resources) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        // Class names under shared.layer are mapped to the shared.watchface.layer package before
        // loading.
        String className = json.getString("__class").replace("shared.layer", "shared.watchface.layer");
        // The class is loaded without being initialised and is rejected unless it is a
        // WatchfaceLayer subtype, so no static code of an unrelated class runs before the check.
        Class<?> loadedType = Class.forName(className, false, LayerSerializer.class.getClassLoader());
        if (!WatchfaceLayer.class.isAssignableFrom(loadedType))
            throw new ClassNotFoundException(className);

        Class<? extends WatchfaceLayer> layerType = loadedType.asSubclass(WatchfaceLayer.class);

        // Each layer type needs a public constructor taking the JSON object and the resource list;
        // otherwise getConstructor throws NoSuchMethodException.
        Constructor<? extends WatchfaceLayer> constructor = layerType.getConstructor(JSONObject.class, List.class);
        return constructor.newInstance(json, resources);
    }

    /**
     * Reads the key as text and converts only "true" or "false", in any letter case, to a Boolean;
     * other text such as "yes" is stored as that string. A missing key logs a warning and keeps
     * the default.
     */
    private static void readBooleanProperty(JSONObject json, LayerProperty prop) {
        Object defaultValue = prop.getDefaultValue();

        try {
            defaultValue = json.getString(prop.getDef().getKey());

            String stringValue = defaultValue.toString();
            if ("true".equalsIgnoreCase(stringValue))
                defaultValue = true;
            else if ("false".equalsIgnoreCase(stringValue))
                defaultValue = false;

        } catch (Exception e) {
            // Property not available just use default
            Log.w(LOG_TAG, "Error reading property [" + prop.getDef().getKey() + "].");
        }

        prop.setValueQuietly(defaultValue, true);
    }

    /**
     * An unknown constant name makes valueOf throw, and a non-string value fails the cast; in both
     * cases the default is kept.
     */
    private static <T extends Enum<?>> void readEnumProperty(JSONObject json, LayerProperty prop, Class<? extends Enum> enumType) {
        Enum defaultValue = (Enum) prop.getDefaultValue();

        try {
            String stringValue = (String) json.get(prop.getDef().getKey());
            defaultValue = Enum.valueOf(enumType, stringValue);

        } catch (Exception e) {
            // Property not available just use default
            Log.w(LOG_TAG, "Error reading property [" + prop.getDef().getKey() + "].");
        }

        prop.setValueQuietly(defaultValue, true);
    }

    private static void readProperty(JSONObject json, LayerProperty prop, List<Resource> resources)
    {
        LayerPropDef propDef = prop.getDef();

        // Int and Color share integer parsing. String, Image and Font take the resource path, so
        // their text may point at a stored resource. Each enum case reads only when the definition
        // matches the catalogue constant, compared by key.
        switch (propDef.getType()) {
            case Int:
            case Color:
                readIntProperty(json, prop);
                break;
            case Double:
                readDoubleProperty(json, prop);
                break;
            case String:
            case Image:
            case Font:
                readResourceProperty(json, prop, resources);
                break;
            case Boolean:
                readBooleanProperty(json, prop);
                break;
            case DisplayMode:
                if (prop.getDef().equals(LayerPropDefs.DISPLAY_MODE))
                    readEnumProperty(json, prop, DisplayMode.class);
                break;
            case ShapeType:
                if (prop.getDef().equals(LayerPropDefs.SHAPE_TYPE))
                    readEnumProperty(json, prop, ShapeType.class);
                break;
            case PaintStyle:
                if (prop.getDef().equals(LayerPropDefs.PAINT_STYLE))
                    readEnumProperty(json, prop, PaintStyle.class);
                break;
            case Alignment:
                if (prop.getDef().equals(LayerPropDefs.ALIGNMENT))
                    readEnumProperty(json, prop, Alignment.class);
                break;
            case TextTransform:
                if (prop.getDef().equals(LayerPropDefs.TEXT_TRANSFORM))
                    readEnumProperty(json, prop, TextTransform.class);
                break;
            case TextEffect:
                if (prop.getDef().equals(LayerPropDefs.TEXT_EFFECT))
                    readEnumProperty(json, prop, TextEffect.class);
                break;
            default:
                Log.w(LOG_TAG, "Unknown property type [" + prop.getDef().getType() + "].");
                break;
        }
    }

    /**
     * Reads properties in the order the layer returns them. Each saved value is cleared after
     * reading, so the next edit records the loaded value as its baseline. A failing property is
     * logged and skipped without stopping the rest.
     */
    public static void loadProperties(WatchfaceLayer layer, JSONObject json, List<Resource> resources)
    {
        Iterator<LayerProperty> i = layer.getAllProperties().iterator();

        /* Prepare configuration for property read */
        migrateAttributes(json, resources);

        // Migration has already run, so every read sees the renamed and defaulted keys.
        while (i.hasNext()) {
            LayerProperty prop = i.next();

            try {
                readProperty(json, prop, resources);
                prop.clearSavedValue();

            } catch (Exception e) {
                Log.e(LOG_TAG, "Error Reading property '" + prop.getDef().getKey() + "'.", e);
            }
        }
    }

    /**
     * Only properties whose attached resource holds data are collected; these are the resources
     * whose keys writeProperty emits.
     */
    public static List<Resource> collectResources(WatchfaceLayer layer) {
        List<Resource> resources = new ArrayList<>();

        for (LayerProperty prop : layer.getAllProperties()) {
            if (prop.getResource() == null)
                continue;

            if (prop.getResource().getData() != null)
                resources.add(prop.getResource());
        }

        return resources;
    }

    /**
     * Text that doesn't parse as a double is kept as a string: "1.5" becomes 1.5, while "abc"
     * stays "abc".
     */
    private static void readDoubleProperty(JSONObject json, LayerProperty prop) {
        Object defaultValue = prop.getDefaultValue();

        try {
            // getString also returns the text of numeric JSON values, so a stored number comes
            // back as text before it is parsed.
            defaultValue = json.getString(prop.getDef().getKey());

            try {
                defaultValue = Double.parseDouble(defaultValue.toString());
            } catch (NumberFormatException e) {
                /* NO OP */
                // Do nothing
            }

        } catch (Exception e) {
            // Property not available just use default
            Log.w(LOG_TAG, "Error reading property [" + prop.getDef().getKey() + "].");
        }

        prop.setValueQuietly(defaultValue, true);
    }

    private static void readResourceProperty(JSONObject json, LayerProperty prop, List<Resource> resources) {
        Object defaultValue = prop.getDefaultValue();

        try {
            String stringValue = json.getString(prop.getDef().getKey());

            // When no resource matches, findResource returns null and the quiet set below throws
            // on it, so control reaches the catch and the default is applied.
            if (Resource.isResourceKey(stringValue)) {
                String resName = Resource.nameFromKey(stringValue);
                Resource resource = findResource(resources, resName);
                prop.setResourceQuietly(resource, true);
                return;
            }

            // Plain text that is not a resource key becomes the value.
            defaultValue = stringValue;

        } catch (Exception e) {
            // Property not available just use default
            Log.w(LOG_TAG, "Error reading property [" + prop.getDef().getKey() + "].");
        }

        prop.setValueQuietly(defaultValue, true);
    }

    /**
     * Changes the given JSON and resource list in place so that older saves read like current
     * ones. An error is logged, and loading continues with whatever was already migrated.
     */
    private static void migrateAttributes(JSONObject json, List<Resource> resources)
    {
        try {

            if (json.has("linecolor"))
                json.put("color", json.get("linecolor"));

            // A stored 255 is mapped to 100, the top of OPACITY's range.
            if (json.has("opacity"))
                if ("255".equals(json.getString("opacity")))
                    json.put("opacity", "100");

            // The legacy shapewidth and shapeheight are copied before the 320 defaults are
            // applied, so a legacy size wins over the default.
            if (json.has("shapewidth"))
                json.put("width", json.get("shapewidth"));

            if (!json.has("width"))
                json.put("width", 320);

            if (json.has("shapeheight"))
                json.put("height", json.get("shapeheight"));

            if (!json.has("height"))
                json.put("height", 320);

            if (json.has("image")) {
                try {
                    String b64Data = json.getString("image");

                    // Check legacy format
                    if (!b64Data.startsWith("res|")) {
                        // Text without the res| prefix is treated as inline Base64 image data. It
                        // becomes a new resource with a random name, added to the shared list. The
                        // JSON entry is then replaced by that resource's key so
                        // readResourceProperty can find it.
                        byte[] resData = Base64.decode(b64Data, Base64.NO_WRAP);

                        String resName = "image-" + UUID.randomUUID().toString();
                        Resource resource = new Resource(resName, resData);
                        resources.add(resource);

                        json.put("image", resource.getKey());
                    }

                } catch (Exception e) {
                    Log.w(LOG_TAG, "No base64 content found", e);
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error migrating attributes.", e);
        }
    }

    /**
     * As with doubles, text that fails Integer.parseInt, such as "12.5", is kept as a string. The
     * 320 that migrateAttributes writes reads back as "320" and parses to 320.
     */
    private static void readIntProperty(JSONObject json, LayerProperty prop) {

        Object defaultValue = prop.getDefaultValue();

        try {
            defaultValue = json.getString(prop.getDef().getKey());

            try {
                defaultValue = Integer.parseInt(defaultValue.toString());
            } catch (NumberFormatException e) {
                /* NO OP */
                // Do nothing
            }

        } catch (Exception e) {
            // Property not available just use default
            Log.w(LOG_TAG, "Error reading property [" + prop.getDef().getKey() + "].");
        }

        prop.setValueQuietly(defaultValue, true);
    }

    private static void writeProperty(JSONObject json, LayerProperty prop) throws JSONException {

        String key;
        Object value;

        LayerPropDef propDef = prop.getDef();
        Resource resource = prop.getResource();

        // A resource with no data is treated as a plain value, so the property's own value is
        // written.
        if (resource == null || resource.getData() == null) {
            // Not a resource property.
            value = prop.getValue();

            // Enums are written with name(), so readEnumProperty can rebuild them with
            // Enum.valueOf.
            if (value != null && value.getClass().isEnum()) {
                key = prop.getDef().getKey();
                value = ((Enum) value).name();
            } else {
                key = prop.getDef().getKey();
            }
        } else {
            // Resource property.
            key = propDef.getKey();
            value = resource.getKey();
        }

        // When the value is null, org.json's put removes the key, so on load the property falls
        // back to its default.
        json.put(key, value);
    }

}
