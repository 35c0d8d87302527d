/*
 * Holds one property's value for a layer, either directly or as the data of an attached Resource.
 * It also keeps a default, a saved value for restoreSavedValue, an enabled flag, an observer and a
 * change tracker. Every value passes through setValueQuietly, which records the saved value and,
 * unless told to be quiet, calls the definition's change listener with the layer and the tracker.
 * Instances sort by their definition's order and report visibility through the definition's
 * condition.
 */
package app.watchface.layer.props;

import app.watchface2.Resource;
import app.watchface.layer.events.ChangeTracker;
import app.watchface.layer.events.PropertyListener;

import jalnemex.shared.watchface.layer.WatchfaceLayer;

public class LayerProperty implements Comparable<LayerProperty>
{
    private WatchfaceLayer layer;
    private LayerPropDef def;
    private Object value = null;
    private Object defaultValue = null;
    private Object savedValue = null;
    private boolean hasSaved = false;
    private Resource resource = null;
    private boolean enabled = false;
    private PropertyListener observer = null;
    private ChangeTracker changeTracker = null;

    public LayerProperty(WatchfaceLayer layer, LayerPropDef def)
    {
        this.layer = layer;
        this.def = def;
    }

    public LayerProperty(WatchfaceLayer layer, LayerPropDef def, Object defaultValue)
    {
        this(layer, def);
        this.value = defaultValue;
        this.defaultValue = defaultValue;
    }

    public LayerProperty(WatchfaceLayer layer, LayerPropDef def, Resource resource)
    {
        // The delegated constructor stores the resource data as the default. The value is then
        // cleared because getValue reads from the resource while one is attached. Before that, the
        // resource is renamed after the property key.
        this(layer, def, resource.getData());

        // Set resource internal name.
        resource.assignUniqueBaseName(def.getKey());

        this.resource = resource;
        this.value = null;
    }

    @Override
    public int compareTo(LayerProperty another) {
        return Integer.compare(this.def.getOrder(), another.getDef().getOrder());
    }

    public void setResource(Resource resource) {
        setResourceQuietly(resource, false);
    }

    public void setResourceQuietly(Resource resource, boolean quiet) {
        setValueQuietly(resource.getData(), quiet);
        this.resource = resource;
    }

    public void setValue(Object value) {
        setValueQuietly(value, false);
    }

    /**
     * Byte data goes into the attached resource, and any other value detaches it. The first set
     * after a clear records the value it replaces as the saved value.
     */
    public void setValueQuietly(Object value, boolean quiet) {
        // Read before any write; with a resource attached this is the resource's current data.
        Object oldValue = getValue();
        if(this.resource != null) {
            // A byte array replaces the resource's data in place, so the property stays
            // resource-backed. Any other value, including null, detaches the resource.
            if(value instanceof byte[])
                this.resource.setData((byte[]) value);
            else {
                this.resource = null;
                this.value = value;
            }
        } else {
            this.value = value;
        }

        // Records the value in force before the first change since the last clear or restore.
        if(!hasSaved) {
            savedValue = oldValue;
            hasSaved = true;
        }

        // The listener fires only when the new object is not the same reference as the old one.
        if(!quiet && def.getChangeListener() != null && oldValue != value)
            def.getChangeListener().onPropertyChanged(layer, oldValue, value, changeTracker);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setChangeTracker(ChangeTracker tracker) {
        this.changeTracker = tracker;
    }

    public void setObserver(PropertyListener listener) {
        this.observer = listener;
    }

    public void clearSavedValue() {
        if(hasSaved) {
            savedValue = null;
            hasSaved = false;
        }
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public LayerPropDef getDef() {
        return def;
    }

    public Resource getResource() {
        return resource;
    }

    public Object getValue() {
        return resource != null ? resource.getData() : value;
    }

    public WatchfaceLayer getLayer() {
        return layer;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return def.getCondition() == null || def.getCondition().accepts(layer);
    }

    /**
     * Clears the value, the default and the saved value, and empties any attached resource. The
     * hasSaved flag and the resource link are left unchanged.
     */
    public void reset() {
        value = null;
        defaultValue = null;
        savedValue = null;

        if(resource != null)
            resource.clear();
    }

    /**
     * Restores through setValue, so the change listener runs. hasSaved is still true during that
     * call, so the restore itself is not recorded as a new saved value.
     */
    public void restoreSavedValue() {
        if(hasSaved) {
            setValue(savedValue);
            savedValue = null;
            hasSaved = false;
        }
    }

    public void notifyChanged() {
        if(observer != null)
            observer.onPropertyChanged(this);
    }

    @Override
    public String toString() {
        return "LayerProperty{" +
                "layerPropDef=" + def +
                ", value=" + value +
                '}';
    }

}
