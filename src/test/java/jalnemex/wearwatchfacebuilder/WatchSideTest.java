/*
 * Tests the watch side of the app inside the same Robolectric application as the phone side:
 * receiving a face and data items from the phone, what the engine draws with and without a face,
 * the disconnected notice, ambient dimming and the clean-up of old files on start. Faces come from
 * redSquareFace, deliveries are counted through WearableNetwork and awaited with awaitDelivered,
 * and engines come from startWatchFace at 320 by 320 and are checked by reading pixels from
 * getScreen. freshWatch resets the service's static state before each test.
 */
package jalnemex.wearwatchfacebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;

import app.watchface.TagRegistry;
import app.watchface.info.PhoneInfo;
import app.watchface.info.Weather;
import app.watchface.layer.props.LayerPropDefs;
import app.watchface.time.WatchCalendar;
import app.watchface2.Watchface;
import app.watchface2.Watchface2;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableNetwork;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jalnemex.shared.watchface.layer.ShapeLayer;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceManager;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceSender;
import rocketstartups.wearshared.WearDataSender;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchSideTest {
    /**
     * ARGB values the engine's screen must show in the no-watchface state and in the disconnected
     * notice.
     */
    private static final int NO_WATCHFACE = 0xFF263238, DISCONNECTED = 0xFFC62828;
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void freshWatch() throws Exception {
        // The service keeps the watch's state in static fields, which outlive a test.
        for (String name : new String[] {"watchface", "mobileDisconnected"}) {
            Field field = BuilderWatchFaceService.class.getDeclaredField(name);
            field.setAccessible(true);
            // watchface goes back to null and mobileDisconnected to false; getDeclaredField throws
            // NoSuchFieldException if either field is renamed.
            field.set(null, name.equals("watchface") ? null : false);
        }
    }

    private CanvasWatchFaceService.Engine startWatchFace() {
        // Every call sets up a new service and a new engine.
        CanvasWatchFaceService.Engine engine = Robolectric.setupService(BuilderWatchFaceService.class).createEngine(320, 320);
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    /** A face with a 100x100 red square in the middle, grey when dimmed. */
    static Watchface redSquareFace(String name) {
        // With no position set the 100 by 100 square is centred, so pixel (160, 160) lies inside
        // it and (5, 5) outside.
        Watchface model = new Watchface();
        model.name = name;
        ShapeLayer shape = new ShapeLayer();
        shape.setProperty(LayerPropDefs.WIDTH, 100);
        shape.setProperty(LayerPropDefs.HEIGHT, 100);
        shape.setProperty(LayerPropDefs.COLOR, Color.RED);
        shape.setProperty(LayerPropDefs.COLOR_DIM, Color.GRAY);
        model.replaceLayer(shape);
        return model;
    }

    private void sendToWatch(String path, String json) {
        DataMap map = new DataMap();
        // A fresh timestamp makes each map differ from the one sent before on the same path.
        map.putLong("timestamp", System.currentTimeMillis());
        map.putString("data", json);
        new WearDataSender(context).putDataItem(path, map, null, null);
    }

    @Test
    public void watchfaceSentFromThePhoneBecomesTheWatchsCurrentWatchface() throws Exception {
        Watchface model = redSquareFace("Sent");
        WatchfaceManager.setAppContext(context);
        WatchfaceManager.saveWatchface(model);

        // The count before sending, so the wait below is for exactly one new delivery.
        int delivered = WearableNetwork.delivered();
        WatchfaceSender.sendToWatch(Robolectric.setupActivity(Activity.class), model);
        assertTrue(WearableNetwork.awaitDelivered(delivered + 1));

        assertEquals(model.id, Watchface2.loadFromFile(context, "CurrentWatchface.watchface").getModel().id);
        assertEquals(Color.RED, startWatchFace().getScreen().getPixel(160, 160));
    }

    @Test
    public void weatherAndPhoneInfoFromThePhoneAreCachedForTheTags() throws Exception {
        Weather weather = new Weather();
        weather.unit = Weather.TempUnit.CELSIUS;
        weather.cityName = "Porto";
        weather.sunrise = weather.sunset = new Date();
        PhoneInfo phone = new PhoneInfo();
        phone.batteryLevel = 42;

        int delivered = WearableNetwork.delivered();
        sendToWatch("/weather_changed", Weather.toJson(weather));
        sendToWatch("/phone_info_changed", PhoneInfo.toJson(phone));
        // The third item carries text that is not JSON; it still counts as a delivery, and the
        // city asserted below shows it did not replace the weather cached before it.
        sendToWatch("/weather_changed", "not json");
        assertTrue(WearableNetwork.awaitDelivered(delivered + 3));

        WatchCalendar now = new WatchCalendar();
        // Both tags are evaluated from the cached data: the city from the weather and the battery
        // level with a percent sign.
        assertEquals("Porto", TagRegistry.evaluateTag(context, now, "{wlc}"));
        assertEquals("42%", TagRegistry.evaluateTag(context, now, "{pbp}"));
    }

    @Test
    public void withoutWatchfaceShowsTheNoWatchfaceScreenAndTheDisconnectedPhone() {
        // The phone node connects before the engine starts, so the engine starts with a connected
        // phone.
        WearableNetwork.connectNode("phone", "Phone", "jalnemex.wearwatchfacebuilder");
        CanvasWatchFaceService.Engine engine = startWatchFace();
        assertEquals(NO_WATCHFACE, engine.getScreen().getPixel(5, 5));
        // Both left corners show the no-watchface screen while the phone is connected.
        assertEquals(NO_WATCHFACE, engine.getScreen().getPixel(5, 315));

        WearableNetwork.disconnectNode("phone");
        // The frame that shows the notice is laid out with it by the next tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After the disconnect only the bottom-left corner is checked, and it must hold the notice
        // colour.
        assertEquals(DISCONNECTED, engine.getScreen().getPixel(5, 315));
    }

    @Test
    public void newEngineLoadsTheCurrentWatchfaceDrawsItsLayersAndDimsInAmbient() throws Exception {
        // Stored under the name CurrentWatchface, the name the engine loads at start.
        Watchface2.create(context, redSquareFace("Stored")).saveAs(context, 0, "CurrentWatchface");
        context.openFileOutput("Old-1.watchface", Context.MODE_PRIVATE).close();
        // Two empty files: start must delete the old watchface file and keep the unrelated text
        // file.
        context.openFileOutput("notes.txt", Context.MODE_PRIVATE).close();

        CanvasWatchFaceService.Engine engine = startWatchFace();
        Bitmap screen = engine.getScreen();
        assertEquals(Color.RED, screen.getPixel(160, 160));
        // Outside the square the face's background is black, unlike the no-watchface screen.
        assertEquals(Color.BLACK, screen.getPixel(5, 5));
        List<String> files = Arrays.asList(context.fileList());
        assertTrue(files.contains("CurrentWatchface.watchface"));
        assertTrue(files.contains("notes.txt"));
        assertFalse(files.contains("Old-1.watchface"));

        engine.onAmbientModeChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The bitmap fetched before ambient mode is read again, so the engine redraws into that
        // same bitmap and the square turns to its COLOR_DIM grey.
        assertEquals(Color.GRAY, screen.getPixel(160, 160));
    }
}
