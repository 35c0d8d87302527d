/*
 * Base class for a watchface layer that stores its settings as a map of keyed properties and turns
 * their stored values into typed results. The constructor seeds the properties every layer shares
 * (ID, name, rotation, display mode, position, skew, opacity, size, alignment); subclasses add
 * their own through defineProperties and supply getLayerViewInternal, which getLayerView wraps
 * with opacity, rotation and pivot. getProperty expands placeholder text against the attached
 * watchface's context and tag data, then coerces the result to the type the property definition
 * declares. Editing is kept as saved values per property that applyChanges clears and
 * revertUnsavedChange restores, while JSON conversion and resource collection are handed to
 * LayerSerializer.
 */
package jalnemex.shared.watchface.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.view.View;

import app.watchface.Dimensions;
import app.watchface.TagRegistry;
import app.watchface.ValueConverter;
import app.watchface.WatchfaceUtils;
import app.watchface2.Alignment;
import app.watchface2.DisplayMode;
import app.watchface2.Resource;
import app.watchface2.Watchface;
import app.watchface.layer.props.LayerPropDef;
import app.watchface.layer.props.LayerPropDefs;
import app.watchface.layer.props.LayerProperty;
import app.watchface.layer.props.LayerSerializer;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must keep a public no-argument constructor, because copy creates instances
 * reflectively through it.
 */
public abstract class WatchfaceLayer {
    private static final String TAG = WatchfaceLayer.class.getName();

    /**
     * Stays null until setWatchface is called; getProperty can only expand placeholder text once
     * this watchface and its context are present.
     */
    protected Watchface watchface = null;
    /**
     * Keyed by the LayerPropDef key, so a later definition with the same key replaces the earlier
     * one.
     */
    protected Map<String, LayerProperty> availableProperties;

    /**
     * Seeds the shared defaults: each new layer gets a random UUID as ID, its type name as NAME, a
     * 320 by 320 size, full opacity and centred alignment.
     */
    public WatchfaceLayer() {
        this.availableProperties = new HashMap<>();

        defineProperties(
                new LayerProperty(this, LayerPropDefs.ID, UUID.randomUUID().toString()),
                new LayerProperty(this, LayerPropDefs.NAME, this.getTypeName()),
                new LayerProperty(this, LayerPropDefs.ROTATION, 0),
                new LayerProperty(this, LayerPropDefs.DISPLAY_MODE, DisplayMode.ALWAYS),
                new LayerProperty(this, LayerPropDefs.POS_X, 0),
                new LayerProperty(this, LayerPropDefs.POS_Y, 0),
                new LayerProperty(this, LayerPropDefs.SKEW_X, 0),
                new LayerProperty(this, LayerPropDefs.SKEW_Y, 0),
                new LayerProperty(this, LayerPropDefs.OPACITY, 100),
                new LayerProperty(this, LayerPropDefs.WIDTH, 320),
                new LayerProperty(this, LayerPropDefs.HEIGHT, 320),
                new LayerProperty(this, LayerPropDefs.ALIGNMENT, Alignment.CENTER_CENTER));
    }

    protected Paint getBasisPaint() {
        return this.getBasisPaint(0);
    }

    /**
     * Example: OPACITY 50 gives 50 * 255 / 100 = 127, since integer division drops the fraction.
     */
    protected Paint getBasisPaint(int flags) {
        final Paint paint = new Paint(flags);
        // OPACITY runs from 0 to 100 and Paint alpha from 0 to 255.
        paint.setAlpha(this.<Integer>getProperty(LayerPropDefs.OPACITY) * 255 / 100);
        return paint;
    }

    /**
     * Wraps the subclass view: OPACITY 75 becomes view alpha 0.75f, and the pivot comes from
     * getRotationPivot with no padding, so the view turns around the point that matches its
     * alignment.
     */
    public View getLayerView() {
        final View layerView = getLayerViewInternal();
        layerView.setAlpha(this.<Integer>getProperty(LayerPropDefs.OPACITY) / 100.0f);
        layerView.setRotation(getRotationDegrees());
        final Point rotationPivot = getRotationPivot(0);
        layerView.setPivotX(rotationPivot.x);
        layerView.setPivotY(rotationPivot.y);
        return layerView;
    }

    /**
     * Builds a view whose background is an unfilled rectangle with a 6-pixel light-blue stroke;
     * the caller sizes and positions it.
     */
    public View getHelperLineView() {
        final View view = new View(getWatchface().getContext());
        final ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(new RectShape());
        view.setBackground(shapeDrawable);
        shapeDrawable.getPaint().setColor(Color.rgb(135, 206, 250));
        shapeDrawable.getPaint().setStyle(Paint.Style.STROKE);
        shapeDrawable.getPaint().setStrokeWidth(6F);
        return view;
    }

    public abstract View getLayerViewInternal();

    /**
     * Returns the map's live value view in hash order, so changes to the map show through it.
     */
    public Collection<LayerProperty> getAllProperties() {
        return availableProperties.values();
    }

    public abstract String getTypeName();

    public Watchface getWatchface() {
        return watchface;
    }

    public void setWatchface(Watchface watchface) {
        this.watchface = watchface;
    }

    /**
     * Reads the stored NAME directly, without placeholder expansion or type conversion.
     */
    public String getName() {
        final LayerProperty property = availableProperties.get(LayerPropDefs.NAME.getKey());
        return null != property ? (String) property.getValue() : null;
    }

    /**
     * Resolves a property in two stages: first it classifies the stored object, then it converts
     * by the definition's declared type, falling back to 0, false, an empty string or null when
     * the value is missing or cannot be parsed.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(LayerPropDef propertyDef) {
        final Object propertyObj = getPropertyRaw(propertyDef);

        Object calculatedValue = null;
        Class<?> valueType = null;
        // Image bytes and enum constants pass through unchanged, ID and NAME return as stored, and
        // any other value is rendered as text; with no watchface or context, calculatedValue stays
        // null.
        if (propertyObj != null) {
            if (propertyObj instanceof byte[]) {
                calculatedValue = propertyObj;
                valueType = byte[].class;
            }
            else if (propertyObj.getClass().isEnum()) {
                calculatedValue = propertyObj;
                valueType = Enum.class;
            }
            else if (propertyDef == LayerPropDefs.ID || propertyDef == LayerPropDefs.NAME) {
                return (T) propertyObj;
            }
            else if (this.watchface != null && this.watchface.getContext() != null) {
                // without a watchface the value can't be rendered and stays null
                final String renderedValue = ValueConverter.normalize(renderDynamicValue(propertyObj.toString()));
                calculatedValue = renderedValue;
                valueType = String.class;

                // When TagRegistry.isInvalidTag accepts the raw text, the rendered text is tried
                // as a number, and a number whose text ValueConverter.isBooleanText accepts is
                // turned into a Boolean.
                if (TagRegistry.isInvalidTag(propertyObj.toString())) {
                    try {
                        calculatedValue = ValueConverter.parseNumber(renderedValue);
                        valueType = Double.class;
                    } catch (Exception e) {
                        // not a number, keep the rendered text
                    }

                    if (valueType == Double.class) {
                        try {
                            if (ValueConverter.isBooleanText(renderedValue)) {
                                calculatedValue = ValueConverter.toBoolean((Double) calculatedValue);
                                valueType = Boolean.class;
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
        }

        // From here valueType records how the value was classified: Double after numeric parsing,
        // Boolean after boolean detection, String after rendering, or Enum or byte[] when passed
        // through.
        switch (propertyDef.getType()) {
            case Int:
                if (calculatedValue != null) {
                    // A parsed number is truncated, so 12.7 becomes 12; rendered text such as
                    // "12.5" fails parseInt and yields 0.
                    if (valueType == Double.class) {
                        return (T) Integer.valueOf(((Double) calculatedValue).intValue());
                    }

                    try {
                        return (T) Integer.valueOf(Integer.parseInt(calculatedValue.toString()));
                    } catch (Exception e) {
                        return (T) Integer.valueOf(0);
                    }
                }

                return null;

            // Unlike the numeric cases, a missing value yields FALSE instead of null, and
            // parseBoolean treats any text other than "true" in any case as false.
            case Boolean:
                if (calculatedValue != null) {
                    if (valueType == Boolean.class) {
                        return (T) calculatedValue;
                    }

                    try {
                        return (T) Boolean.valueOf(Boolean.parseBoolean(calculatedValue.toString()));
                    } catch (Exception e) {
                        return (T) Boolean.FALSE;
                    }
                }

                return (T) Boolean.FALSE;

            case Double:
                if (calculatedValue != null) {
                    if (valueType == Double.class) {
                        return (T) calculatedValue;
                    }

                    try {
                        return (T) Double.valueOf(Double.parseDouble(calculatedValue.toString()));
                    } catch (Exception e) {
                        return (T) Double.valueOf(0.0d);
                    }
                }

                return null;

            // A whole number parsed as Double loses its trailing ".0", so a rendered "5" read back
            // as 5.0 returns "5" instead of "5.0".
            case String:
            case Font:
                if (calculatedValue != null) {
                    final String stringValue = calculatedValue.toString();
                    return valueType == Double.class && stringValue.endsWith(".0") ?
                            (T) stringValue.substring(0, stringValue.length()-2) :
                            (T) stringValue;
                }

                return (T) "";

            // Colors follow the same conversion as Int: a parsed number is truncated and
            // unparsable text becomes 0.
            case Color:
                if (calculatedValue != null) {
                    if (valueType == Double.class) {
                        return (T) Integer.valueOf(((Double) calculatedValue).intValue());
                    }

                    try {
                        return (T) Integer.valueOf(Integer.parseInt(calculatedValue.toString()));
                    } catch (Exception e) {
                        return (T) Integer.valueOf(0);
                    }
                }

                return null;

            // Enum-typed definitions only return a value when the stored object is itself an enum
            // constant; stored text is never converted into a constant here.
            case Alignment:
            case ShapeType:
            case PaintStyle:
            case TextEffect:
            case TextTransform:
            case DisplayMode:
                if (calculatedValue != null && valueType == Enum.class) {
                    return (T) calculatedValue;
                }

                return null;

            case Image:
                return calculatedValue != null && valueType == byte[].class ? (T) calculatedValue : null;

            // Reached only for a type constant that none of the cases above covers.
            default:
                Log.w(TAG, "Unknown LayerPropertyType: " + propertyDef.getType());
                return null;

        }
    }

    /**
     * Only called from getProperty after it has checked that watchface and its context are
     * non-null.
     */
    private String renderDynamicValue(String rawValue) {
        return TagRegistry.expandPlaceholders(
                this.watchface.getContext(),
                this.watchface.getTagData(),
                rawValue
        );
    }

    /**
     * Stores the value as given, with no type check; an undefined key is logged and thrown as
     * UnsupportedOperationException.
     */
    public <T> void setProperty(LayerPropDef lpDef, T value) {
        final LayerProperty property = getPropertyByDef(lpDef);
        if (property == null) {
            String msg = String.format("Can't set unknown property [%s] to value [%s].", lpDef.getKey(), value);
            Log.e(TAG, msg);
            throw new UnsupportedOperationException(msg);
        }

        property.setValue(value);
    }

    /**
     * Precondition: the property must already be defined. The resource name is the key with
     * hyphens removed plus a UUID, so "bg-image" gives "bgimage-" followed by a random UUID, and
     * repeated calls never reuse a name.
     */
    public void setResource(LayerPropDef propertyDef, byte[] bytes) {
        final LayerProperty property = getPropertyByDef(propertyDef);
        final String resName = propertyDef.getKey().replace("-", "") + "-" + UUID.randomUUID().toString();
        final Resource resource = new Resource(resName, bytes);
        property.setResource(resource);
    }

    /**
     * Returns the stored object with no placeholder expansion or conversion, or null for an
     * undefined key.
     */
    public Object getPropertyRaw(LayerPropDef lpDef) {
        final LayerProperty property = getPropertyByDef(lpDef);
        return null == property ? null : property.getValue();
    }

    /**
     * Logs a warning and returns null for a key that was never defined, instead of throwing.
     */
    public LayerProperty getPropertyByDef(LayerPropDef lpDef) {
        final LayerProperty property = availableProperties.get(lpDef.getKey());
        if (property == null) {
            Log.w(TAG, "Unkown property [" + lpDef.getKey() + "].");
            return null;
        }

        return property;
    }

    /**
     * A property is listed when it has a title resource (id not -1) and, if enabledOnly is true,
     * it is also enabled; with enabledOnly false every titled property is listed.
     */
    public Collection<LayerProperty> getPropertiesForView(boolean enabledOnly) {
        final Collection<LayerProperty> properties = new ArrayList<>();

        for(LayerProperty prop : availableProperties.values()) {
            if( ! (enabledOnly && ! prop.isEnabled()) && prop.getDef().getTitleResId() != -1) {
                properties.add(prop);
            }
        }

        return properties;
    }

    /**
     * Calls reset on each property so it can drop what it holds.
     */
    public void releaseResources() {
        for(LayerProperty property : this.availableProperties.values()) {
            property.reset();
        }
    }

    public JSONObject getJSONObject() throws JSONException {
        return LayerSerializer.layerToJson(this);
    }

    protected void readAllPropertiesFromJSON(JSONObject layerObject, List<Resource> resources) {
        LayerSerializer.loadProperties(this, layerObject, resources);
    }

    /**
     * Width and height pass through getProperty, so placeholder text in them is expanded and
     * converted to Integer first.
     */
    public Dimensions getRealLayerSize() {
        return new Dimensions(
                this.<Integer> getProperty(LayerPropDefs.WIDTH),
                this.<Integer> getProperty(LayerPropDefs.HEIGHT)
        );
    }

    /**
     * Starts from the centre of the padded box and moves to an edge for each side the alignment
     * names. Example: 320 by 200 with padding 10 gives a 340 by 220 box and centre (170, 110);
     * TOP_LEFT moves it to (10, 10), BOTTOM_RIGHT to (330, 210).
     */
    public Point getRotationPivot(int padding) {
        final Dimensions size = getRealLayerSize();

        final Dimensions boundingBoxSize = new Dimensions(
                size.getWidth()+(padding*2), size.getHeight()+(padding*2));

        final Point rotationCenter = new Point(boundingBoxSize.getWidth() >> 1, boundingBoxSize.getHeight() >> 1);
        final Alignment alignment = this.<Alignment> getProperty(LayerPropDefs.ALIGNMENT);
        if(alignment == Alignment.TOP_LEFT || alignment == Alignment.CENTER_LEFT || alignment == Alignment.BOTTOM_LEFT) {
            rotationCenter.x = padding;
        }

        if(alignment == Alignment.TOP_RIGHT || alignment == Alignment.CENTER_RIGHT || alignment == Alignment.BOTTOM_RIGHT) {
            rotationCenter.x = boundingBoxSize.getWidth()-padding;
        }
        if(alignment == Alignment.TOP_LEFT || alignment == Alignment.TOP_CENTER || alignment == Alignment.TOP_RIGHT) {
            rotationCenter.y = padding;
        }
        if(alignment == Alignment.BOTTOM_LEFT || alignment == Alignment.BOTTOM_CENTER || alignment == Alignment.BOTTOM_RIGHT) {
            rotationCenter.y = boundingBoxSize.getHeight()-padding;
        }

        return rotationCenter;
    }

    /**
     * Enables each named property; keys this layer never defined are logged and skipped.
     */
    protected void showInSimpleMode(LayerPropDef... propertyDefs) {
        for (LayerPropDef pd : propertyDefs) {
            LayerProperty property = availableProperties.get(pd.getKey());
            if (property == null) {
                Log.w(TAG, "showInSimpleMode: Unknown property [" + pd.getKey() + "] for layer type [" + this.getClass().getSimpleName() + "].");
            }
            else {
                property.setEnabled(true);
            }
        }
    }

    /**
     * Registers properties by definition key; subclasses call this to add or override entries
     * after the shared defaults.
     */
    protected void defineProperties(LayerProperty... properties) {
        for(LayerProperty prop : properties) {
            this.availableProperties.put(prop.getDef().getKey(), prop);
        }
    }

    /**
     * Clears each property's saved value, so revertUnsavedChange after this finds no earlier state
     * to go back to.
     */
    public void applyChanges() {
        for (LayerProperty property : this.availableProperties.values()) {
            property.clearSavedValue();
        }
    }

    /**
     * Two layers are equal when their IDs match ignoring case, whatever their other properties
     * hold.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof WatchfaceLayer && ((WatchfaceLayer)obj).getId().equalsIgnoreCase(this.getId());
    }

    @Override
    public int hashCode() {
        return this.getId().hashCode();
    }

    /**
     * Asks each property to restore its saved value, undoing edits made since the last
     * applyChanges.
     */
    public void revertUnsavedChange() {
        for (LayerProperty property : this.availableProperties.values()) {
            property.restoreSavedValue();
        }
    }

    public String getId() {
        final LayerProperty property = availableProperties.get(LayerPropDefs.ID.getKey());
        return null != property ? (String) property.getValue() : null;
    }

    /**
     * Decodes the resource bytes once and caches the bitmap in the resource's tag, so later calls
     * reuse that bitmap.
     */
    protected Bitmap getImageFromResource(LayerPropDef propertyDef) {
        final LayerProperty property = getPropertyByDef(propertyDef);
        final Resource resource = property.getResource();

        if(resource == null)
            return null;

        if(resource.getTag() == null) {
            Bitmap bmp = WatchfaceUtils.decodeBitmap(resource.getData());
            resource.setTag(bmp);
        }

        return (Bitmap) resource.getTag();
    }

    /**
     * Creates a copy of this layer with a new ID.
     */
    public WatchfaceLayer copy() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Starts from the subclass defaults, then copies every stored value except the ID, which
        // gets a fresh UUID. Properties holding a resource are re-added through setResource,
        // giving the copy resources under new names built from the same bytes.
        WatchfaceLayer copy = this.getClass().getConstructor().newInstance();

        for(LayerProperty prop : this.availableProperties.values()) {
            if(prop.getDef() == LayerPropDefs.ID) {
                copy.setProperty(LayerPropDefs.ID, UUID.randomUUID().toString());
                continue;
            }

            if(prop.getResource() == null) {
                copy.setProperty(prop.getDef(), prop.getValue());
            }
            else {
                copy.setResource(prop.getDef(), prop.getResource().getData());
            }
        }

        Log.i(TAG, "copy: Layer ["+this.getName()+"] (ID = "+this.getId()+") successfully copied to ["+copy.getName()+"] (ID = "+copy.getId()+").");

        return copy;
    }

    public List<Resource> getResources() {
        return LayerSerializer.collectResources(this);
    }

    /**
     * Reads ROTATION as Double; if conversion or unboxing throws, for example on a null value when
     * no watchface is attached, the rotation is 0.
     */
    public float getRotationDegrees() {
        try {
            return (float) ((double) this.<Double> getProperty(LayerPropDefs.ROTATION));
        } catch (Exception e) {
            e.printStackTrace();
            return 0f;
        }
    }

    /**
     * Rotates around the centre of innerSize shifted by the layer position: a 200 by 100 size at
     * (40, 30) turns around (140, 80).
     */
    protected void rotateCanvasByDegrees(Canvas canvas, float degrees, Dimensions innerSize) {
        float rotX = innerSize.getWidth() * 0.5f;
        float rotY = innerSize.getHeight() * 0.5f;
        rotX += this.<Integer> getProperty(LayerPropDefs.POS_X);
        rotY += this.<Integer> getProperty(LayerPropDefs.POS_Y);
        canvas.rotate(degrees, rotX, rotY);
    }

    /**
     * Linear search over all properties by exact key; returns null when no property has that key.
     */
    public LayerPropDef getPropertyDefByName(String name) {
        for (LayerProperty property : this.getAllProperties()) {
            if (property.getDef().getKey().equals(name)) {
                return property.getDef();
            }
        }
        return null;
    }
}
