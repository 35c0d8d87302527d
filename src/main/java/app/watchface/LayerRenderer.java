/*
 * Builds an Android view tree for a watchface model and draws it to a bitmap. inflate() first
 * gives the model its context, calendar data and dimmed flag. It then adds a view for each visible
 * layer, placed by that layer's position properties, and forces a measure and layout so the tree
 * can be drawn at once. renderToBitmap() then draws that laid-out FrameLayout into one bitmap that
 * is kept between calls. The ambient flag is read inside inflate(), so setAmbient() must come
 * before it.
 */
package app.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.watchface.layer.props.LayerPropDefs;
import app.watchface.time.WatchCalendar;
import app.watchface2.DisplayMode;
import app.watchface2.Watchface;

import java.util.List;

import jalnemex.shared.watchface.layer.MarkerLayer;
import jalnemex.shared.watchface.layer.WatchfaceLayer;

/**
 * Turns a watchface into one view per shown layer inside a FrameLayout, and that into a bitmap.
 * A layer's ALIGNMENT point of its box lies at the face centre moved by POS_X/POS_Y.
 */
public class LayerRenderer {
    /** The model's face size in pixels. */
    public static final int FACE_SIZE = 320;

    /**
     * Used both for the model's dimmed state and by isShown(), so changing it has no effect until
     * the next inflate().
     */
    private boolean ambient = false;
    /**
     * The bitmap that renderToBitmap() returns and overwrites on each call. recycleBitmap()
     * releases it.
     */
    private Bitmap bitmap;

    public LayerRenderer() {
    }

    /** Ambient mode: the model renders dimmed. */
    public void setAmbient(boolean ambient) {
        this.ambient = ambient;
    }

    public void inflate(Context context, FrameLayout layout, Watchface model, WatchCalendar calendar) {
        inflate(context, layout, model, calendar, model.getLayers());
    }

    /** Like inflate(), with only the given layers of the model. Each view's tag is its layer. */
    public void inflate(Context context, FrameLayout layout, Watchface model, WatchCalendar calendar, List<WatchfaceLayer> layers) {
        // These model setters run before any layer is attached to the model or has its properties
        // read below.
        model.setContext(context);
        model.setTagData(calendar);
        model.setDimmed(ambient);
        layout.removeAllViews();

        // A layout that has not yet been laid out reports 0, so the model's 320-pixel face is used
        // instead.
        int width = layout.getWidth() > 0 ? layout.getWidth() : FACE_SIZE;
        int height = layout.getHeight() > 0 ? layout.getHeight() : FACE_SIZE;
        int centerX = width / 2, centerY = height / 2;

        for (WatchfaceLayer layer : layers) {
            layer.setWatchface(model);
            // A hidden layer gets no view at all, so the layout holds only the layers shown in the
            // current mode.
            if (!isShown(layer.<DisplayMode>getProperty(LayerPropDefs.DISPLAY_MODE))) continue;

            View view = layer.getLayerView();
            view.setTag(layer);
            int posX = layer.<Integer>getProperty(LayerPropDefs.POS_X);
            int posY = layer.<Integer>getProperty(LayerPropDefs.POS_Y);
            FrameLayout.LayoutParams lp;
            if (layer instanceof MarkerLayer) {
                // A marker layer draws onto a face-sized canvas and applies POS_X/POS_Y itself.
                lp = new FrameLayout.LayoutParams(FACE_SIZE, FACE_SIZE, Gravity.TOP | Gravity.LEFT);
                // Puts the pivot for rotation and scaling at the layer's position on the face.
                // Example: posX 10 gives pivotX 170.
                view.setPivotX(FACE_SIZE / 2 + posX);
                view.setPivotY(FACE_SIZE / 2 + posY);
            } else {
                Dimensions size = layer.getRealLayerSize();
                Point anchor = layer.getRotationPivot(0);
                lp = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight(), Gravity.TOP | Gravity.LEFT);
                // Places the layer's anchor point at the centre plus its offset. Example: a
                // 320-wide layout, posX 10 and anchor.x 50 give leftMargin 160 + 10 - 50 = 120.
                lp.leftMargin = centerX + posX - anchor.x;
                lp.topMargin = centerY + posY - anchor.y;
            }
            layout.addView(view, lp);
        }

        // Measures and lays out right away with exact sizes, so renderToBitmap() can draw without
        // waiting for a layout pass from a window.
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        layout.layout(layout.getLeft(), layout.getTop(), layout.getLeft() + width, layout.getTop() + height);
    }

    private boolean isShown(DisplayMode mode) {
        // A missing mode counts as always shown.
        if (mode == null || mode == DisplayMode.ALWAYS) return true;
        if (mode == DisplayMode.NEVER) return false;
        // DIMMED_ONLY is shown only in ambient mode, and any other mode is shown only outside it.
        return (mode == DisplayMode.DIMMED_ONLY) == ambient;
    }

    /** Draws the layout into a bitmap that the next call reuses. */
    public Bitmap renderToBitmap(FrameLayout layout) {
        int width = layout.getWidth() > 0 ? layout.getWidth() : FACE_SIZE;
        int height = layout.getHeight() > 0 ? layout.getHeight() : FACE_SIZE;
        // A new bitmap is made only when there is none, it was recycled, or the size changed.
        // Otherwise the old one is cleared so the previous frame does not show through transparent
        // areas.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        // The same bitmap object is returned each time, so its contents change on the next render.
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void recycleBitmap() {
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
    }
}
