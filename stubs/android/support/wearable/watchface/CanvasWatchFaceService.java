// Stand-in for android.support.wearable.watchface.CanvasWatchFaceService and its Engine (Wear OS wearable
// support library; the watch's system is the host, not served). Plain stand-in: createEngine does the host's
// part (engine on a screen bitmap of the watch's size); the host then calls the engine's callbacks, and
// invalidate() has onDraw(Canvas, Rect) draw the next frame onto the screen bitmap on the main thread.
package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends Service {
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    public abstract Engine onCreateEngine();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives null here, unlike the library's service, which as a WallpaperService hands
        // the system a binder.
        return null;
    }

    /** Host side: the watch's system shows this face on a screen of the given size and asks for a frame. */
    public Engine createEngine(int width, int height) {
        Engine engine = onCreateEngine();
        engine.screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        engine.onCreate(null);
        engine.invalidate();
        return engine;
    }

    public class Engine {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Bitmap screen;
        private WatchFaceStyle style;
        private boolean visible;
        private boolean ambient;
        private boolean drawPending;

        public void onCreate(SurfaceHolder holder) {
        }

        public void onDestroy() {
            handler.removeCallbacksAndMessages(null);
        }

        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isInAmbientMode() {
            return ambient;
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
            this.style = style;
        }

        public void invalidate() {
            synchronized (this) {
                if (drawPending)
                    return;
                drawPending = true;
            }
            handler.post(() -> {
                synchronized (this) {
                    drawPending = false;
                }
                // The frame is drawn into the in-memory screen bitmap with full-size bounds,
                // whereas the library's engine draws onto the surface's canvas.
                onDraw(new Canvas(screen), new Rect(0, 0, screen.getWidth(), screen.getHeight()));
            });
        }

        /** Host side: the screen, holding the last frame drawn. */
        public Bitmap getScreen() {
            return screen;
        }
    }
}
