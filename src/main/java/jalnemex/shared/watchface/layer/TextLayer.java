/*
 * Builds a LayerTextView from the text properties. It applies the case transform, the normal or
 * dim color, the pixel size, skew, a glow or stroke effect, and the font. It then measures the
 * view and keeps the result in textSize. getRealLayerSize returns that measured size in place of
 * the base layer size. So the reported size matches the text only after getLayerViewInternal has
 * run at least once, and it holds the values from the most recent render.
 */
package jalnemex.shared.watchface.layer;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import app.watchface.Dimensions;
import app.watchface.WatchfaceUtils;
import app.watchface2.FontEntry;
import app.watchface2.TextEffect;
import app.watchface2.TextTransform;
import app.watchface2.Resource;
import app.watchface.layer.props.LayerPropDefs;
import app.watchface.layer.props.LayerProperty;
import app.watchface.layer.view.LayerTextView;

import java.util.List;

import org.json.JSONObject;

public class TextLayer extends WatchfaceLayer {
    private final static String TAG = TextLayer.class.getName();

    /**
     * Null until the first render, which makes getRealLayerSize fall back to the base class.
     */
    private Dimensions textSize;

    public TextLayer() {
        defineProperties(
                new LayerProperty(this, LayerPropDefs.TEXT, "text"),
                new LayerProperty(this, LayerPropDefs.TEXT_SIZE, 20),
                new LayerProperty(this, LayerPropDefs.COLOR, Color.parseColor("#FFFFFF")),
                new LayerProperty(this, LayerPropDefs.COLOR_DIM, Color.parseColor("#FFFFFF")),
                new LayerProperty(this, LayerPropDefs.FONT, FontEntry.DEFAULT.getName()),
                new LayerProperty(this, LayerPropDefs.TEXT_TRANSFORM, TextTransform.NONE),
                new LayerProperty(this, LayerPropDefs.TEXT_EFFECT, TextEffect.NONE),
                new LayerProperty(this, LayerPropDefs.TEXT_GLOW_SIZE, 5),
                new LayerProperty(this, LayerPropDefs.TEXT_GLOW_COLOR, Color.parseColor("#000000")),
                new LayerProperty(this, LayerPropDefs.TEXT_STROKE_SIZE, 5),
                new LayerProperty(this, LayerPropDefs.TEXT_STROKE_COLOR, Color.parseColor("#000000"))
        );

        showInSimpleMode(
                LayerPropDefs.TEXT,
                LayerPropDefs.POS_X,
                LayerPropDefs.POS_Y,
                LayerPropDefs.COLOR,
                LayerPropDefs.TEXT_SIZE,
                LayerPropDefs.FONT,
                LayerPropDefs.ROTATION,
                LayerPropDefs.DISPLAY_MODE);
    }

    public TextLayer(JSONObject jsonobject, List<Resource> resources) {
        this();
        readAllPropertiesFromJSON(jsonobject, resources);
    }

    @Override
    public View getLayerViewInternal() {
        LayerTextView tv = new LayerTextView(getWatchface().getContext());

        String txt = getProperty(LayerPropDefs.TEXT);

        TextTransform transform = getProperty(LayerPropDefs.TEXT_TRANSFORM);

        // NONE leaves the text as entered; the case methods use the default locale.
        if (transform == TextTransform.ALL_LOWER_CASE) {
            txt = txt.toLowerCase();
        } else if (transform == TextTransform.ALL_UPPER_CASE) {
            txt = txt.toUpperCase();
        }

        tv.setText(txt);

        int colorInt = (getWatchface().isDimmed() ? (Integer)getProperty(LayerPropDefs.COLOR_DIM) : (Integer)getProperty(LayerPropDefs.COLOR));

        tv.setTextColor(colorInt);
        // COMPLEX_UNIT_PX treats TEXT_SIZE as raw pixels, so 20 means 20 px regardless of display
        // density.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Integer)getProperty(LayerPropDefs.TEXT_SIZE));

        tv.setSkewX((Integer) getProperty(LayerPropDefs.SKEW_X));
        tv.setSkewY((Integer) getProperty(LayerPropDefs.SKEW_Y));

        TextEffect textEffect = getProperty(LayerPropDefs.TEXT_EFFECT);
        // Glow is a shadow with zero offset, so the blur of radius TEXT_GLOW_SIZE surrounds the
        // text evenly. NONE applies neither glow nor stroke.
        if (textEffect == TextEffect.GLOW) {
            tv.setShadowLayer(
                    (Integer)getProperty(LayerPropDefs.TEXT_GLOW_SIZE),
                    0,
                    0,
                    (Integer)getProperty(LayerPropDefs.TEXT_GLOW_COLOR));
        } else if (textEffect == TextEffect.STROKE) {
            tv.setStrokeWidth((Integer)getProperty(LayerPropDefs.TEXT_STROKE_SIZE));
            tv.setStrokeColor((Integer) getProperty(LayerPropDefs.TEXT_STROKE_COLOR));
        }

        FontEntry font = null;

        // a font resource takes precedence over a named font
        LayerProperty layerProperty = getPropertyByDef(LayerPropDefs.FONT);
        if (layerProperty.getResource() != null) {
            font = new FontEntry(layerProperty.getResource(), getWatchface().getContext());
        } else {
            String fontName = getProperty(LayerPropDefs.FONT);
            // A null or empty name, or the default font's name, leaves font null, which resets the
            // view to the system typeface.
            if (fontName != null && fontName.length() > 0 && !fontName.equals(FontEntry.DEFAULT.getName())) {
                font = WatchfaceUtils.getFont(getWatchface().getContext(), fontName);
            }
        }

        // A font whose type is not Typeface leaves the view's typeface as it was.
        if (font != null) {
            if (font.getFontType() == FontEntry.FontType.Typeface)
                tv.setTypeface(font.getTypeface());
        } else {
            tv.setTypeface(null);
        }

        // Disabling font padding keeps the measured height close to the glyphs.
        tv.setIncludeFontPadding(false);

        // Measuring without constraints gives the text's natural single-pass size for textSize.
        tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // The height drops the view's Y offset and adds 5 px. A measured height of 30 with an
        // offset of 4 gives 31.
        textSize = new Dimensions(tv.getMeasuredWidth(), tv.getMeasuredHeight() - tv.getYOffset() + 5);
        return tv;
    }

    @Override
    public Dimensions getRealLayerSize() {
        return textSize == null ? super.getRealLayerSize() : textSize;
    }

    @Override
    public String getTypeName() {
        return "Text";
    }
}
