/*
 * Draws a plain view, its background included, skewed about its own centre, using the same skew
 * helper as LayerTextView.
 */
package app.watchface.layer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * The view of a shape layer: draws its background shape skewed about its centre.
 */
public class ShapeView extends View {
    private int skewX = 0;
    private int skewY = 0;

    public ShapeView(Context context) {
        super(context);
    }

    /** Degrees, -90..90. */
    public void setSkewX(int degrees) {
        skewX = degrees;
        invalidate();
    }

    public void setSkewY(int degrees) {
        skewY = degrees;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        LayerTextView.skew(canvas, this, skewX, skewY);
        super.draw(canvas);
        canvas.restore();
    }
}
