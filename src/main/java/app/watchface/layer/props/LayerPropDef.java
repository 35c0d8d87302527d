/*
 * Describes one editable layer property: a string key used for lookup, equality and JSON storage,
 * a sort order, a title resource id, a value type and an integer range. A definition can also
 * carry a visibility condition and a change listener, both set after construction. LayerProperty
 * uses the condition to decide visibility and calls the listener when a value is set without the
 * quiet flag.
 */
package app.watchface.layer.props;

public class LayerPropDef {

    private int order;
    private String key;
    private PropType type;
    private int titleResId;
    /**
     * Without the six-argument constructor the range stays open from zero upward.
     */
    private int minValue = 0;
    private int maxValue = Integer.MAX_VALUE;
    private PropCondition condition = null;
    private PropChangeListener changeListener = null;

    public enum PropType {
        String, Boolean, Int, Double, Image, Color,
        DisplayMode, ShapeType, PaintStyle, Alignment, Font,
        TextTransform, TextEffect
    }

    public LayerPropDef(int order, String key, int titleResId, PropType type)
    {
        this.order = order;
        this.key = key;
        this.titleResId = titleResId;
        this.type = type;
    }

    public LayerPropDef(int order, String key, int titleResId, PropType type, int min, int max)
    {
        this(order, key, titleResId, type);
        this.minValue = min;
        this.maxValue = max;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public void setChangeListener(PropChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setCondition(PropCondition condition) {
        this.condition = condition;
    }

    public String getKey() {
        return key;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Equality uses the key alone, so two definitions with the same key but a different type or
     * order compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof LayerPropDef) && this.key.equals(((LayerPropDef)obj).key);
    }

    public PropChangeListener getChangeListener() {
        return changeListener;
    }

    public PropCondition getCondition() {
        return condition;
    }

    public PropType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "LayerPropDef{" +
                "key='" + key + '\'' +
                ", type=" + type +
                '}';
    }
}
