/*
 * Renders a rectangle or oval as a GradientDrawable set as the background of a ShapeView. The
 * drawable is either filled or outlined in the normal or dim color, and the view is skewed. The
 * constructor registers color, dim color, shape type, paint style and stroke width defaults and
 * chooses the simple-mode properties. getLayerViewInternal sets the drawable's shape first, then
 * calls setPaintStyle to color it, then attaches it to the view.
 */
package jalnemex.shared.watchface.layer;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import app.watchface2.PaintStyle;
import app.watchface2.ShapeType;
import app.watchface2.Resource;
import app.watchface.layer.props.LayerPropDefs;
import app.watchface.layer.props.LayerProperty;
import app.watchface.layer.view.ShapeView;

import java.util.List;

import org.json.JSONObject;

public class ShapeLayer extends WatchfaceLayer {
    private final static String TAG = ShapeLayer.class.getName();

    public ShapeLayer() {
        defineProperties(
                new LayerProperty(this, LayerPropDefs.COLOR, Color.parseColor("#FFFFFF")),
                new LayerProperty(this, LayerPropDefs.COLOR_DIM, Color.parseColor("#FFFFFF")),
                new LayerProperty(this, LayerPropDefs.SHAPE_TYPE, ShapeType.RECTANGLE),
                new LayerProperty(this, LayerPropDefs.PAINT_STYLE, PaintStyle.FILL),
                new LayerProperty(this, LayerPropDefs.STROKE_WIDTH, 1)
        );

        showInSimpleMode(
                LayerPropDefs.POS_X,
                LayerPropDefs.POS_Y,
                LayerPropDefs.SHAPE_TYPE,
                LayerPropDefs.WIDTH,
                LayerPropDefs.HEIGHT,
                LayerPropDefs.COLOR,
                LayerPropDefs.ROTATION,
                LayerPropDefs.DISPLAY_MODE);
    }

    public ShapeLayer(JSONObject jsonobject, List<Resource> resources) {
        this();
        readAllPropertiesFromJSON(jsonobject, resources);
    }

    /**
     * Picks COLOR_DIM when the watchface is dimmed and applies it according to PAINT_STYLE.
     */
    private void setPaintStyle(GradientDrawable gradientDrawable){
        int colorInt = (getWatchface().isDimmed() ? (Integer)getProperty(LayerPropDefs.COLOR_DIM) : (Integer)getProperty(LayerPropDefs.COLOR));

        switch ((PaintStyle)getProperty(LayerPropDefs.PAINT_STYLE)) {
            // STROKE makes the interior transparent and draws only an outline of STROKE_WIDTH
            // pixels in the chosen color.
            case STROKE:
                gradientDrawable.setColor(Color.TRANSPARENT);
                gradientDrawable.setStroke((Integer)getProperty(LayerPropDefs.STROKE_WIDTH), colorInt);
                break;
            // Any style other than STROKE, including FILL, fills the shape solidly. The zero-width
            // transparent stroke removes any outline.
            default:
                gradientDrawable.setColor(colorInt);
                gradientDrawable.setStroke(0, Color.TRANSPARENT);
                break;
        }
    }

    @Override
    public View getLayerViewInternal() {
        ShapeView shapeView = new ShapeView(getWatchface().getContext());
        GradientDrawable gradientDrawable = new GradientDrawable();

        // Only CIRCLE becomes an oval, which is a true circle only when width equals height. Every
        // other ShapeType falls back to a rectangle.
        switch ((ShapeType)getProperty(LayerPropDefs.SHAPE_TYPE)) {
            case CIRCLE:
                gradientDrawable.setShape(GradientDrawable.OVAL);
                break;
            default:
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                break;
        }

        setPaintStyle(gradientDrawable);
        shapeView.setBackground(gradientDrawable);

        // SKEW_X and SKEW_Y come from the base class's properties, since this layer does not
        // define them itself.
        shapeView.setSkewX((Integer) getProperty(LayerPropDefs.SKEW_X));
        shapeView.setSkewY((Integer) getProperty(LayerPropDefs.SKEW_Y));

        return shapeView;
    }

    @Override
    public String getTypeName() {
        return "Shape";
    }
}
