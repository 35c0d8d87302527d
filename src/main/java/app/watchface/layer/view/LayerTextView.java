/*
 * Draws a text view with a skew, an optional outline and the space above the glyphs removed. The
 * setters store each value and call invalidate(). onDraw() then shifts the canvas up by
 * getYOffset(), applies the skew, draws a stroke pass when an outline is set, and finally draws
 * the normal fill. The static skew() helper is shared with ShapeView.
 */
package app.watchface.layer.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;

/**
 * The text view of a text layer: skewed about its centre, optionally outlined, and drawn with the
 * blank space above the glyphs (getYOffset) cut off.
 */
public class LayerTextView extends TextView {
    private int skewX = 0;
    private int skewY = 0;
    private int strokeWidth = 0;
    private int strokeColor = 0;

    public LayerTextView(Context context) {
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

    public void setStrokeWidth(int width) {
        strokeWidth = width;
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    /**
     * Pixels between the top of the line and the top of the glyphs, less the half stroke that
     * an outline needs above them.
     */
    public int getYOffset() {
        String text = getText().toString();
        if (text.isEmpty()) return 0;
        Rect bounds = new Rect();
        getPaint().getTextBounds(text, 0, text.length(), bounds);
        // The gap is the distance from the font's ascent line down to the glyph tops, minus half
        // the stroke. Example: bounds.top -30 and ascent -37 give 7, and with a stroke of 4 that
        // becomes 7 - 2 = 5.
        int blank = Math.round(bounds.top - getPaint().getFontMetrics().ascent) - strokeWidth / 2;
        // Clamped so that a wide stroke never shifts the text down.
        return Math.max(0, blank);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The shift happens before the skew, so the skew centre stays the centre of the view.
        canvas.translate(0, -getYOffset());
        skew(canvas, this, skewX, skewY);
        if (strokeWidth > 0) {
            // The fill colours are saved before setTextColor overwrites them for the stroke pass.
            ColorStateList fill = getTextColors();
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(strokeWidth);
            setTextColor(strokeColor);
            // The outline is drawn first so the fill pass covers its inner half. Then the paint is
            // set back to FILL and the fill colours are restored.
            super.onDraw(canvas);
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(fill);
        }
        super.onDraw(canvas);
        canvas.restore();
    }

    /** Skews the canvas by the given degrees about the view's centre. */
    static void skew(Canvas canvas, android.view.View view, int skewX, int skewY) {
        // When there is no skew, nothing is done and the canvas is left unchanged.
        if (skewX == 0 && skewY == 0) return;
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // Moving to the centre and back makes the skew hold the view's centre fixed, not its
        // top-left corner.
        canvas.translate(cx, cy);
        // Skew factors are the tangents of the angles. Example: 45 degrees gives 1.0, which moves
        // each row one pixel sideways for each pixel down.
        canvas.skew((float) Math.tan(Math.toRadians(skewX)), (float) Math.tan(Math.toRadians(skewY)));
        canvas.translate(-cx, -cy);
    }
}
