/*
 * Draws a ring of equally spaced rectangular markers onto one face-sized bitmap and returns it in
 * an ImageView. The bitmap and its canvas are created once in the constructor. Each
 * getLayerViewInternal call clears them and draws again, so every returned view shows the same
 * bitmap object. Each marker is drawn at the top of the ring and then rotated into place. Color
 * follows the watchface's dim state.
 */
package jalnemex.shared.watchface.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import app.watchface.Dimensions;
import app.watchface.LayerRenderer;
import app.watchface2.Resource;
import app.watchface.layer.props.LayerPropDefs;
import app.watchface.layer.props.LayerProperty;

import java.util.List;

import org.json.JSONObject;

public class MarkerLayer extends WatchfaceLayer {
    private final static String TAG = MarkerLayer.class.getName();

    /**
     * A FACE_SIZE square in ARGB_8888, so the areas cleared between markers stay transparent over
     * lower layers.
     */
    private Bitmap bitmap;
    private Canvas workingDrawing;

    public MarkerLayer() {
        defineProperties(
                new LayerProperty(this, LayerPropDefs.COLOR, Color.parseColor("#FFFFFF")),
                new LayerProperty(this, LayerPropDefs.COLOR_DIM, Color.parseColor("#FFFFFF")),
                new LayerProperty(this, LayerPropDefs.RADIUS, 200),
                new LayerProperty(this, LayerPropDefs.MARKER_HEIGHT, 20),
                new LayerProperty(this, LayerPropDefs.MARKER_WIDTH, 5),
                new LayerProperty(this, LayerPropDefs.MARKER_COUNT, 12)
        );

        showInSimpleMode(
                LayerPropDefs.POS_X,
                LayerPropDefs.POS_Y,
                LayerPropDefs.WIDTH,
                LayerPropDefs.HEIGHT,
                LayerPropDefs.RADIUS,
                LayerPropDefs.MARKER_COUNT,
                LayerPropDefs.COLOR,
                LayerPropDefs.ROTATION,
                LayerPropDefs.DISPLAY_MODE);

        bitmap = Bitmap.createBitmap(LayerRenderer.FACE_SIZE, LayerRenderer.FACE_SIZE, Bitmap.Config.ARGB_8888);
        workingDrawing = new Canvas(bitmap);
    }

    public MarkerLayer(JSONObject jsonobject, List<Resource> resources) {
        this();
        readAllPropertiesFromJSON(jsonobject, resources);
    }

    @Override
    public View getLayerViewInternal() {
        // clear canvas
        workingDrawing.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The fill color is COLOR_DIM while the watchface is dimmed and COLOR otherwise.
        Paint paint = getBasisPaint();

        // get color for marker
        int color = (getWatchface().isDimmed() ? (Integer)getProperty(LayerPropDefs.COLOR_DIM) : (Integer)getProperty(LayerPropDefs.COLOR));
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        // get center coords of canvas
        Dimensions size = new Dimensions(bitmap.getWidth(), bitmap.getHeight());
        // Halving by shifting gives the rotation center; a bitmap width of 320 gives centerX 160.
        int centerX = size.getWidth() >> 1;
        int centerY = size.getHeight() >> 1;

        // get position offset of layer
        int left = (Integer)getProperty(LayerPropDefs.POS_X);
        int top  = (Integer)getProperty(LayerPropDefs.POS_Y);

        // get dimensions of a single marker
        int halfWidth = (Integer)getProperty(LayerPropDefs.MARKER_WIDTH)  >> 1;
        // halfWidth and halfHeight are half extents. MARKER_WIDTH 5 gives halfWidth = 2, so the
        // drawn rectangle is 4 px wide.
        int halfHeight = (Integer)getProperty(LayerPropDefs.MARKER_HEIGHT) >> 1;

        // get size of complete layer
        Dimensions realLayerSize = getRealLayerSize();

        // get marker count
        int count = (Integer)getProperty(LayerPropDefs.MARKER_COUNT);

        // calculate degrees between two markers. 360 / count
        float angle = 360f / count;

        // draw markers
        for( int i = 0; i < count; i++ ) {
            // Saving and restoring around each rotation makes every marker rotate from the
            // unrotated canvas. Without the restore, the rotations would add up: the third marker
            // would sit at 0+30+60 degrees instead of 60.
            workingDrawing.save();
            // With count 12, marker i=3 is turned 90 degrees, which puts it at the quarter
            // position of the ring.
            rotateCanvasByDegrees(workingDrawing, i * angle, size);

            // Only POS_X shifts the marker horizontally; the layer width is not used, so markers
            // stay centered on the face center plus the offset.
            int markerCenterX = centerX + left;
            // The marker center is placed so the marker's top edge meets the top of the layer. With
            // center 160, POS_Y 0, layer height 200 and halfHeight 10: 160 - 100 + 10 = 70.
            int markerCenterY = centerY + top - (realLayerSize.getHeight() >> 1)+ halfHeight;

            // The rectangle spans 2*halfWidth by 2*halfHeight around the computed center, before
            // the canvas rotation places it on the ring.
            Rect rect = new Rect(markerCenterX - halfWidth, markerCenterY - halfHeight, markerCenterX + halfWidth, markerCenterY + halfHeight);

            workingDrawing.drawRect(rect, paint);

            workingDrawing.restore();
        }

        ImageView iv = new ImageView(getWatchface().getContext());
        iv.setImageBitmap(bitmap);

        return iv;
    }

    @Override
    public String getTypeName() {
        return "Marker";
    }

}
