/*
 * Shows one image resource as an ImageView whose bitmap is stretched to fill the layer. The
 * constructor registers the aspect-ratio, width/height-ratio and png image properties with their
 * defaults and picks the subset shown in simple mode. The JSON constructor then loads saved values
 * over those defaults.
 */
package jalnemex.shared.watchface.layer;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.watchface2.Resource;
import app.watchface.layer.props.LayerPropDefs;
import app.watchface.layer.props.LayerProperty;

import java.util.List;

import org.json.JSONObject;

public class ImageLayer extends WatchfaceLayer {
    private final static String TAG = ImageLayer.class.getName();

    public ImageLayer() {
        defineProperties(
                new LayerProperty(this, LayerPropDefs.ASPECT_RATIO, true),
                new LayerProperty(this, LayerPropDefs.WIDTH_HEIGHT_RATIO, 0),
                new LayerProperty(this, LayerPropDefs.IMAGE, new Resource("png"))
        );

        showInSimpleMode(
                LayerPropDefs.IMAGE,
                LayerPropDefs.POS_X,
                LayerPropDefs.POS_Y,
                LayerPropDefs.HEIGHT,
                LayerPropDefs.WIDTH,
                LayerPropDefs.ROTATION,
                LayerPropDefs.DISPLAY_MODE);
    }

    public ImageLayer(JSONObject jsonobject, List<Resource> resources) {
        // The no-argument constructor must run first so the properties exist before
        // readAllPropertiesFromJSON fills them in.
        this();
        readAllPropertiesFromJSON(jsonobject, resources);
    }

    @Override
    public View getLayerViewInternal() {
        ImageView iv = new ImageView(watchface.getContext());

        Bitmap resultBitmap = getImageFromResource(LayerPropDefs.IMAGE);

        // With no bitmap, the ImageView is returned empty and keeps its default scale type.
        if (resultBitmap != null) {
            iv.setImageBitmap(resultBitmap);
            // FIT_XY scales width and height independently, so the image fills the view even when
            // the aspect ratios differ.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        return iv;
    }

    @Override
    public String getTypeName() {
        return "Bild";
    }
}
