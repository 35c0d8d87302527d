/*
 * Draws a watchface model into a square area of the view at the current time plus an offset.
 * onDraw picks one image source: the stored preview file for a model that is not loaded, the kept
 * icon in icon mode, or a fresh render() through LayerRenderer. render() reuses one off-screen
 * FrameLayout sized to FACE_SIZE and refills it on each call. The setters only store state and,
 * except setOffset, ask for a redraw, so their effect shows at the next onDraw.
 */
package jalnemex.wearwatchfacebuilder.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.watchface.LayerRenderer;
import app.watchface.WatchfaceUtils;
import app.watchface.time.WatchCalendar;
import app.watchface2.Watchface;

import java.util.Collections;
import java.util.List;

import jalnemex.shared.watchface.layer.WatchfaceLayer;
import jalnemex.wearwatchfacebuilder.utils.WatchShape;

/**
 * Shows a watchface (or one of its layers) at the current time plus an offset. It renders at the
 * model's 320 px scale through LayerRenderer and fits the result into its padded area. A cheap
 * (unloaded) model shows its stored preview image instead. Given a watch shape, it draws the
 * watch's black screen in that shape behind the layers, as the watch shows them.
 */
public class WatchfacePreviewView extends View {
    /**
     * Kept for the view's lifetime, so the ambient flag set by setDimModeEnabled applies to every
     * later render.
     */
    private final LayerRenderer renderer = new LayerRenderer();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect target = new Rect();
    private final Paint screenPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // black
    private WatchShape watchShape;
    private FrameLayout frame;
    private Watchface watchface;
    private WatchfaceLayer layer;
    private WatchfaceLayer focusLayer;
    private boolean othersDimmed;
    private boolean iconMode;
    /**
     * Filled by the first render in icon mode and reused after that; setWatchfaceWithLayer clears
     * it so a new model or layer is rendered again.
     */
    private Bitmap icon;
    /**
     * Cache for loadPreview: the decoded preview bitmap and the path it came from, so the file is
     * decoded only when the path changes.
     */
    private Bitmap preview;
    private String previewPath;
    /**
     * Milliseconds added to System.currentTimeMillis() in render(), so the preview can show
     * another time of day.
     */
    private long offset;
    private long lastRenderingTime;

    public WatchfacePreviewView(Context context) {
        super(context);
    }

    public WatchfacePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWatchface(Watchface watchface) {
        setWatchfaceWithLayer(watchface, null);
    }

    /** With a layer only that layer is shown; null shows all. */
    public void setWatchfaceWithLayer(Watchface watchface, WatchfaceLayer layer) {
        this.watchface = watchface;
        this.layer = layer;
        // Dropping the kept icon forces the next onDraw to render the new model or layer instead
        // of showing the old icon.
        this.icon = null;
        invalidate();
    }

    /** While showing all layers, draws every layer but the given one faded. */
    public void setLayerDimmed(boolean dimmed, WatchfaceLayer layer) {
        this.othersDimmed = dimmed;
        this.focusLayer = layer;
        invalidate();
    }

    /** Shows one layer; as an icon it is rendered once and kept. */
    public void applyWatchface(Watchface watchface, WatchfaceLayer layer, boolean iconMode) {
        this.iconMode = iconMode;
        setWatchfaceWithLayer(watchface, layer);
    }

    /** The shape of the black screen behind the layers; null draws none. */
    public void setWatchShape(WatchShape watchShape) {
        this.watchShape = watchShape;
        invalidate();
    }

    public void setOffset(long ms) {
        // No invalidate here, so the new offset shows only at the next draw that some other call
        // triggers.
        this.offset = ms;
    }

    public void setDimModeEnabled(boolean enabled) {
        renderer.setAmbient(enabled);
        invalidate();
    }

    public long getLastRenderingTime() {
        return lastRenderingTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (watchface == null) return;

        Bitmap image;
        // An unloaded model has no layers to render, so its preview image is shown; a null preview
        // path leaves only the screen shape.
        if (!watchface.isLoaded()) {
            image = loadPreview(watchface.getPreviewPath());
        } else if (iconMode && icon != null) {
            image = icon;
        } else {
            long start = SystemClock.uptimeMillis();
            image = render();
            // Only real renders are timed; drawing a preview or a kept icon leaves the last
            // measured time unchanged.
            lastRenderingTime = SystemClock.uptimeMillis() - start;
            if (iconMode) icon = image;
        }

        // Fits a centred square into the padded area: with no padding and a 400x300 view, side is
        // 300, left is 50 and top is 0.
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        int side = Math.min(w, h);
        int left = getPaddingLeft() + (w - side) / 2, top = getPaddingTop() + (h - side) / 2;
        target.set(left, top, left + side, top + side);
        // The screen shape is drawn before the null-image check, so the black watch outline shows
        // even when there is no image.
        if (watchShape == WatchShape.ROUND) canvas.drawOval(left, top, left + side, top + side, screenPaint);
        else if (watchShape == WatchShape.SQUARE) canvas.drawRect(target, screenPaint);
        if (image == null) return;
        canvas.drawBitmap(image, null, target, paint);
    }

    private Bitmap render() {
        // Built once on the first render and laid out at FACE_SIZE square, so every render lays
        // out children in the model's own coordinate space.
        if (frame == null) {
            frame = new FrameLayout(getContext());
            frame.measure(MeasureSpec.makeMeasureSpec(LayerRenderer.FACE_SIZE, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(LayerRenderer.FACE_SIZE, MeasureSpec.EXACTLY));
            frame.layout(0, 0, LayerRenderer.FACE_SIZE, LayerRenderer.FACE_SIZE);
        }
        WatchCalendar calendar = WatchfaceUtils.newCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis() + offset);
        // A single chosen layer is wrapped in a one-element list so the renderer takes the same
        // path as for the full layer list.
        List<WatchfaceLayer> layers = layer != null ? Collections.singletonList(layer) : watchface.getLayers();
        renderer.inflate(getContext(), frame, watchface, calendar, layers);
        // Matches each inflated child by its tag against the focus layer and multiplies the alpha
        // of every other child by 0.3, so a child at full alpha ends at 0.3.
        if (othersDimmed && focusLayer != null) {
            for (int i = 0; i < frame.getChildCount(); i++) {
                View child = frame.getChildAt(i);
                if (!focusLayer.equals(child.getTag())) child.setAlpha(child.getAlpha() * 0.3f);
            }
        }
        Bitmap bitmap = renderer.renderToBitmap(frame);
        // In icon mode the bitmap is copied into a new immutable ARGB_8888 bitmap, so the kept
        // icon does not depend on the renderer's own bitmap.
        return iconMode ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : bitmap;
    }

    private Bitmap loadPreview(String path) {
        // A repeated path reuses the cached bitmap; if decodeFile fails, null is cached and
        // nothing is drawn until the path changes.
        if (path != null && !path.equals(previewPath)) {
            previewPath = path;
            preview = BitmapFactory.decodeFile(path);
        }
        return path == null ? null : preview;
    }
}
