/*
 * The engine is created straight from the service at 320 by 320 instead of through a wallpaper
 * host. Without -Dwatchface the engine starts from whatever the app's files hold already. Making
 * it visible and idling the looper lets it draw its first frame into the bitmap that getScreen
 * returns, which is then written as a PNG.
 */
package jalnemex.wearwatchfacebuilder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Watch start: does the Wear host's part. Stores the .watchface file given with -Dwatchface=FILE as the
 * current watchface (if any), creates BuilderWatchFaceService and its engine on a 320x320 screen, makes it
 * visible, lets it draw a frame and writes the frame to target/watch-frame.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchLauncher {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String given = System.getProperty("watchface");
        if (given != null)
            Files.copy(new File(given).toPath(), new File(context.getFilesDir(), "CurrentWatchface.watchface").toPath());

        BuilderWatchFaceService service = Robolectric.setupService(BuilderWatchFaceService.class);
        CanvasWatchFaceService.Engine engine = service.createEngine(320, 320);
        engine.onVisibilityChanged(true);
        // Running what became visible posted is what makes the engine draw before its screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        File png = new File("target/watch-frame.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            engine.getScreen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Watch frame written to " + png);
    }
}
