/*
 * Saves a one-image watchface to the app's private storage and reads it back in several ways: by
 * file name as a cheap model with a preview, by reloading that model in place, from a stream of
 * the stored bytes, and as a byte-for-byte copy.
 */
package app.watchface2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.watchface.WatchfaceUtils;
import app.watchface.layer.props.LayerPropDefs;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jalnemex.shared.watchface.layer.ImageLayer;
import jalnemex.shared.watchface.layer.WatchfaceLayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Watchface2FileTest {

    @Test
    public void watchfaceFileRoundTripsThroughTheMaskedZip() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        byte[] png = WatchfaceUtils.toPngBytes(red);
        Watchface model = new Watchface();
        model.name = "My face";
        ImageLayer image = new ImageLayer();
        image.setResource(LayerPropDefs.IMAGE, png);
        model.replaceLayer(image);

        Watchface2.create(context, model).save(context, Context.MODE_PRIVATE);

        String[] files = WatchfaceUtils.listWatchfaceFiles(context);
        assertEquals(1, files.length);
        // The space in the name becomes an underscore, and the model id keeps file names distinct.
        assertEquals("My_face-" + model.id + ".watchface", files[0]);
        Watchface2 stored = Watchface2.loadFromFile(context, files[0]);
        byte[] bytes = stored.readBytes(context);
        // A plain zip starts with the bytes PK, so the stored bytes must not start that way.
        assertFalse("masked", bytes[0] == 'P' && bytes[1] == 'K');

        Watchface cheap = stored.getModel();
        // A model loaded from a file has only its id, name and preview path until reload fills in
        // the layers.
        assertTrue(cheap.isCheap());
        assertEquals(model.id, cheap.id);
        assertEquals("My face", cheap.name);
        assertTrue(new File(cheap.getPreviewPath()).isFile());

        // reload fills the same cheap object, which is why assertLoaded checks that object and not
        // a new one.
        stored.reload(context);
        assertLoaded(cheap, image, png);

        // Loading from the stored bytes gives a fully loaded model whose preview is decoded.
        Watchface2 fromStream = Watchface2.load(context, new ByteArrayInputStream(bytes));
        assertLoaded(fromStream.getModel(), image, png);
        assertTrue(fromStream.getPreview() != null);

        File dir = context.getExternalCacheDir();
        stored.copyTo(context, dir.getPath(), "copy");
        // copyTo writes the stored bytes unchanged under the given name plus .watchface.
        assertArrayEquals(bytes, WatchfaceUtils.readBytes(new File(dir, "copy.watchface")));
    }

    private static void assertLoaded(Watchface model, WatchfaceLayer original, byte[] png) {
        assertTrue(model.isLoaded());
        assertEquals(1, model.getLayers().size());
        WatchfaceLayer layer = model.getLayers().get(0);
        assertEquals(original.getId(), layer.getId());
        assertArrayEquals(png, (byte[]) layer.getPropertyRaw(LayerPropDefs.IMAGE));
    }
}
