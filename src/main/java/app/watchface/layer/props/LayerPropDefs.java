/*
 * Declares the shared catalogue of layer property definitions as static constants, then attaches
 * visibility conditions and change listeners in static blocks that run in declaration order.
 * Conditions hide properties that don't apply to a layer: the id condition always returns false,
 * so id is never visible, and stroke width stays hidden unless the paint style is STROKE. The
 * width, height and aspect-ratio listeners work with the internal width-to-height ratio property
 * to keep the two dimensions proportional while the aspect lock is on. They write the linked
 * dimension quietly, so its own listener does not fire back.
 */
package app.watchface.layer.props;

import app.watchface.ResourceIds;
import app.watchface2.PaintStyle;
import app.watchface2.ShapeType;
import app.watchface2.TextEffect;
import app.watchface.layer.events.ChangeTracker;

import jalnemex.shared.watchface.layer.TextLayer;
import jalnemex.shared.watchface.layer.WatchfaceLayer;

public class LayerPropDefs {

    /* Common Layer Properties */
    public static final LayerPropDef ID = new LayerPropDef( 0, "id", ResourceIds.prop_id, LayerPropDef.PropType.String);
    static { ID.setCondition(new PropCondition() { @Override public boolean accepts(WatchfaceLayer layer) { return false; } }); }

    public static final LayerPropDef NAME = new LayerPropDef(1, "name", ResourceIds.prop_name, LayerPropDef.PropType.String);
    /**
     * Rotation is a double limited to -360..360.
     */
    public static final LayerPropDef ROTATION = new LayerPropDef(11, "rotation", ResourceIds.prop_rotation, LayerPropDef.PropType.Double, -360, 360);

    /**
     * Positions take the full int range, so negative offsets are allowed.
     */
    public static final LayerPropDef POS_X = new LayerPropDef(50, "posx", ResourceIds.prop_pos_x, LayerPropDef.PropType.Int, Integer.MIN_VALUE, Integer.MAX_VALUE);

    public static final LayerPropDef POS_Y = new LayerPropDef(51, "posy", ResourceIds.prop_pos_y, LayerPropDef.PropType.Int, Integer.MIN_VALUE, Integer.MAX_VALUE);

    /* Internal ratio property use for scaling computation. */
    public static final LayerPropDef WIDTH_HEIGHT_RATIO = new LayerPropDef(0, "widthheightratio", -1, LayerPropDef.PropType.Double);

    /**
     * Turning the lock on stores the current width/height into WIDTH_HEIGHT_RATIO with no
     * adjustment; turning it off leaves the stored ratio as it was.
     */
    public static final LayerPropDef ASPECT_RATIO = new LayerPropDef(54, "aspectratio", ResourceIds.prop_aspect_ratio, LayerPropDef.PropType.Boolean);
    static { ASPECT_RATIO.setChangeListener(new PropChangeListener() {
        @Override
        public void onPropertyChanged(WatchfaceLayer layer, Object oldValue, Object newValue, ChangeTracker tracker) {
            if ((Boolean)newValue)
                computeRatio(layer, 0, 0);
        }
    }); }

    /**
     * Width and height are hidden for TextLayer instances and must be at least 1. Each listener
     * passes the other dimension as the linked property, so editing either one rewrites its
     * partner while the lock is on.
     */
    public static final LayerPropDef WIDTH = new LayerPropDef(55, "width", ResourceIds.prop_width, LayerPropDef.PropType.Int, 1, Integer.MAX_VALUE);
    static { WIDTH.setCondition(new PropCondition() { @Override public boolean accepts(WatchfaceLayer layer) { return !(layer instanceof TextLayer); } }); }
    static { WIDTH.setChangeListener(new PropChangeListener() {
        @Override
        public void onPropertyChanged(WatchfaceLayer layer, Object oldValue, Object newValue, ChangeTracker tracker) {
            scaleLinkedProperty(layer, HEIGHT, oldValue, newValue, tracker);
        }
    }); }

    public static final LayerPropDef HEIGHT = new LayerPropDef(56, "height", ResourceIds.prop_height, LayerPropDef.PropType.Int, 1, Integer.MAX_VALUE);
    static { HEIGHT.setCondition(new PropCondition() { @Override public boolean accepts(WatchfaceLayer layer) { return !(layer instanceof TextLayer); } }); }
    static { HEIGHT.setChangeListener(new PropChangeListener() {
        @Override
        public void onPropertyChanged(WatchfaceLayer layer, Object oldValue, Object newValue, ChangeTracker tracker) {
            scaleLinkedProperty(layer, WIDTH, oldValue, newValue, tracker);
        }
    }); }

    /**
     * Both skew values are limited to -90..90.
     */
    public static final LayerPropDef SKEW_X = new LayerPropDef(57, "skewx", ResourceIds.prop_skew_x, LayerPropDef.PropType.Int, -90, 90);
    public static final LayerPropDef SKEW_Y = new LayerPropDef(57, "skewy", ResourceIds.prop_skew_y, LayerPropDef.PropType.Int, -90, 90);

    public static final LayerPropDef RADIUS = new LayerPropDef(60, "radius", ResourceIds.prop_radius, LayerPropDef.PropType.Int, 0, Integer.MAX_VALUE);
    public static final LayerPropDef MARKER_WIDTH = new LayerPropDef(61, "markerwidth", ResourceIds.prop_marker_width, LayerPropDef.PropType.Int, 1, Integer.MAX_VALUE);
    public static final LayerPropDef MARKER_HEIGHT = new LayerPropDef(62, "markerheight", ResourceIds.prop_marker_height, LayerPropDef.PropType.Int, 1, Integer.MAX_VALUE);
    public static final LayerPropDef MARKER_COUNT = new LayerPropDef(63, "markercount", ResourceIds.prop_marker_count, LayerPropDef.PropType.Int, 1, 360);

    public static final LayerPropDef SHAPE_TYPE = new LayerPropDef(70, "shapetype", ResourceIds.prop_shape_type, LayerPropDef.PropType.ShapeType);
    static { SHAPE_TYPE.setChangeListener(new PropChangeListener() {
        @Override
        public void onPropertyChanged(WatchfaceLayer layer, Object oldValue, Object newValue, ChangeTracker tracker) {
            // Choosing LINE forces a width of 1 and a FILL paint style; any other shape type
            // changes nothing here.
            if(newValue.equals(ShapeType.LINE)) {
                // Force default line size.
                layer.setProperty(LayerPropDefs.WIDTH, 1);

                // Force paint style fill
                layer.setProperty(LayerPropDefs.PAINT_STYLE, PaintStyle.FILL);
            }
        }
    }); }

    public static final LayerPropDef PAINT_STYLE = new LayerPropDef(80, "paintstyle", ResourceIds.prop_paint_style, LayerPropDef.PropType.PaintStyle);
    /**
     * The condition is checked against the layer's current paint style each time visibility is
     * asked, so switching to STROKE reveals the field at once.
     */
    public static final LayerPropDef STROKE_WIDTH = new LayerPropDef(81, "strokewidth", ResourceIds.prop_stroke_width, LayerPropDef.PropType.Int, 1, Integer.MAX_VALUE);
    static { STROKE_WIDTH.setCondition(new PropCondition() { @Override public boolean accepts(WatchfaceLayer layer) { return (PaintStyle) layer.getProperty(LayerPropDefs.PAINT_STYLE) == PaintStyle.STROKE; } }); }

    public static final LayerPropDef IMAGE = new LayerPropDef(100, "image", ResourceIds.prop_image, LayerPropDef.PropType.Image);
    public static final LayerPropDef COLOR = new LayerPropDef(101, "color", ResourceIds.prop_color, LayerPropDef.PropType.Color);
    public static final LayerPropDef COLOR_DIM = new LayerPropDef(102, "colordim", ResourceIds.prop_color_dim, LayerPropDef.PropType.Color);
    /**
     * Opacity runs 0..100; LayerSerializer maps a stored 255 to 100 when loading.
     */
    public static final LayerPropDef OPACITY = new LayerPropDef(103, "opacity", ResourceIds.prop_opacity, LayerPropDef.PropType.Int, 0, 100);

    public static final LayerPropDef TEXT = new LayerPropDef(150, "text", ResourceIds.prop_text, LayerPropDef.PropType.String);
    public static final LayerPropDef TEXT_SIZE = new LayerPropDef(151, "textsize", ResourceIds.prop_text_size, LayerPropDef.PropType.Int, 0, 200);
    public static final LayerPropDef TEXT_TRANSFORM = new LayerPropDef(152, "texttransform", ResourceIds.prop_text_transform, LayerPropDef.PropType.TextTransform);
    public static final LayerPropDef TEXT_EFFECT = new LayerPropDef(153, "texteffect", ResourceIds.prop_text_effect, LayerPropDef.PropType.TextEffect);
    /**
     * Glow size and colour show only while TEXT_EFFECT is GLOW; the stroke pair below follows the
     * same rule for STROKE.
     */
    public static final LayerPropDef TEXT_GLOW_SIZE = new LayerPropDef(154, "textglowsize", ResourceIds.prop_text_glow_size, LayerPropDef.PropType.Int, 0, 25);
    static { TEXT_GLOW_SIZE.setCondition(new PropCondition() { @Override public boolean accepts(WatchfaceLayer layer) { return (TextEffect) layer.getProperty(LayerPropDefs.TEXT_EFFECT) == TextEffect.GLOW; } }); }
    public static final LayerPropDef TEXT_GLOW_COLOR = new LayerPropDef(155, "textglowcolor", ResourceIds.prop_text_glow_color, LayerPropDef.PropType.Color);
    static { TEXT_GLOW_COLOR.setCondition(new PropCondition() { @Override public boolean accepts(WatchfaceLayer layer) { return (TextEffect) layer.getProperty(LayerPropDefs.TEXT_EFFECT) == TextEffect.GLOW; } }); }

    public static final LayerPropDef TEXT_STROKE_SIZE = new LayerPropDef(154, "textstrokesize", ResourceIds.prop_text_stroke_size, LayerPropDef.PropType.Int, 0, 25);
    static { TEXT_STROKE_SIZE.setCondition(new PropCondition() { @Override public boolean accepts(WatchfaceLayer layer) { return (TextEffect) layer.getProperty(LayerPropDefs.TEXT_EFFECT) == TextEffect.STROKE; } }); }
    public static final LayerPropDef TEXT_STROKE_COLOR = new LayerPropDef(155, "textstrokecolor", ResourceIds.prop_text_stroke_color, LayerPropDef.PropType.Color);
    static { TEXT_STROKE_COLOR.setCondition(new PropCondition() { @Override public boolean accepts(WatchfaceLayer layer) { return (TextEffect) layer.getProperty(LayerPropDefs.TEXT_EFFECT) == TextEffect.STROKE; } }); }

    public static final LayerPropDef ALIGNMENT = new LayerPropDef(161, "alignment", ResourceIds.prop_alignment, LayerPropDef.PropType.Alignment);

    public static final LayerPropDef FONT = new LayerPropDef(200, "font", ResourceIds.prop_font, LayerPropDef.PropType.Font);

    public static final LayerPropDef DISPLAY_MODE = new LayerPropDef(210, "displaymode", ResourceIds.prop_display_mode, LayerPropDef.PropType.DisplayMode);

    /**
     * Divides width plus widthAdj by height plus heightAdj, stores the result in
     * WIDTH_HEIGHT_RATIO and returns it. If either dimension is not an Integer the ratio stays 0,
     * which scaleLinkedProperty reads as no ratio known. The adjustments let a caller rebuild the
     * ratio from before an edit that is already applied.
     */
    private static double computeRatio(WatchfaceLayer layer, int widthAdj, int heightAdj) {
        // Check if we can rescale
        Object widthValue = layer.getProperty(LayerPropDefs.WIDTH);
        Object heightValue = layer.getProperty(LayerPropDefs.HEIGHT);

        double ratio = 0;
        if(widthValue instanceof Integer && heightValue instanceof Integer)
            ratio = (double)((Integer) widthValue + widthAdj) / (double)((Integer) heightValue + heightAdj);

        layer.setProperty(LayerPropDefs.WIDTH_HEIGHT_RATIO, ratio);
        return ratio;
    }

    /**
     * With the aspect lock on, rewrites linkedPropDef from the other dimension's new value. It
     * returns early when the lock is off, a value is not an Integer, or nothing changed.
     */
    private static void scaleLinkedProperty(WatchfaceLayer layer, LayerPropDef linkedPropDef, Object oldValue, Object newValue, ChangeTracker tracker) {
        // The cast requires ASPECT_RATIO to hold a Boolean on this layer.
        if(!(boolean)layer.getProperty(LayerPropDefs.ASPECT_RATIO))
            return;

        if(!(oldValue instanceof Integer) || !(newValue instanceof Integer))
            return;

        // An unchanged value needs no rescale.
        if(((Integer)newValue).intValue() == ((Integer)oldValue).intValue())
            return;

        LayerProperty prop = layer.getPropertyByDef(linkedPropDef);
        Object value = prop.getValue();
        if(!(value instanceof Integer))
            return;

        // A stored ratio of 0 means no ratio has been recorded, so one is computed from the
        // current sizes.
        double ratio = (double)layer.getProperty(LayerPropDefs.WIDTH_HEIGHT_RATIO);
        if(ratio == 0) {
            // The edited dimension already holds newValue, so adding oldValue - newValue rebuilds
            // its earlier value. Example: width edited from 100 to 200 with height 50 gives adj
            // -100 and a ratio of (200-100)/50 = 2.
            int adj = ((Integer)oldValue).intValue() - ((Integer)newValue).intValue();
            if(linkedPropDef == HEIGHT)
                ratio = computeRatio(layer, adj, 0);
            else
                ratio = computeRatio(layer, 0, adj);

            if(ratio == 0)
                return;
        }

        // Is width modified.
        if(linkedPropDef == HEIGHT)
            ratio = 1d / ratio;

        // The ratio is width over height, so a width edit inverts it before the height is scaled.
        // Continuing the example: 1/2 times 200 rounds to a height of 100.
        value = (int) Math.round(((Integer) newValue) * ratio);
        // Written quietly so the linked dimension's own listener does not fire and rescale the
        // edited dimension back.
        prop.setValueQuietly(value, true);

        // Lets the tracker reset its record for the linked definition, because the quiet write
        // skipped the change listener.
        if(tracker != null)
            tracker.resetProperty(linkedPropDef);
    }
}
