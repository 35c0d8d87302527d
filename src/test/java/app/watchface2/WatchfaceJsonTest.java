/*
 * Serialises a model with one layer of each type to JSON, reads it back as a cheap model and then
 * loads its definition, checking types, order, ids, enum values and resources. A second test
 * builds JSON in an older layout and checks how loadDefinition converts the old class names and
 * property keys.
 */
package app.watchface2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.util.Base64;

import app.watchface.layer.props.LayerPropDefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jalnemex.shared.watchface.layer.ImageLayer;
import jalnemex.shared.watchface.layer.MarkerLayer;
import jalnemex.shared.watchface.layer.ShapeLayer;
import jalnemex.shared.watchface.layer.TextLayer;
import jalnemex.shared.watchface.layer.WatchfaceLayer;

@RunWith(RobolectricTestRunner.class)
public class WatchfaceJsonTest {

    @Test
    public void layersOfAllTypesSurviveToJsonAndLoadDefinition() throws Exception {
        Watchface model = new Watchface();
        model.name = "Round trip";
        TextLayer text = new TextLayer();
        text.setProperty(LayerPropDefs.TEXT, "{dh}:{dmz}");
        text.setProperty(LayerPropDefs.TEXT_EFFECT, TextEffect.STROKE);
        text.setProperty(LayerPropDefs.ALIGNMENT, Alignment.TOP_LEFT);
        text.setResource(LayerPropDefs.FONT, new byte[]{1, 2, 3});
        ShapeLayer shape = new ShapeLayer();
        shape.setProperty(LayerPropDefs.SHAPE_TYPE, ShapeType.CIRCLE);
        shape.setProperty(LayerPropDefs.PAINT_STYLE, PaintStyle.STROKE);
        shape.setProperty(LayerPropDefs.COLOR, Color.RED);
        shape.setProperty(LayerPropDefs.DISPLAY_MODE, DisplayMode.DIMMED_ONLY);
        MarkerLayer marker = new MarkerLayer();
        marker.setProperty(LayerPropDefs.MARKER_COUNT, 6);
        marker.setProperty(LayerPropDefs.ROTATION, 12.5);
        ImageLayer image = new ImageLayer();
        image.setResource(LayerPropDefs.IMAGE, new byte[]{9, 8, 7});
        image.setProperty(LayerPropDefs.POS_X, -40);
        for (WatchfaceLayer layer : new WatchfaceLayer[]{text, shape, marker, image}) model.replaceLayer(layer);

        String json = model.toJson().toString();
        // As Watchface2 stores them: res/<file name>, read back by file name.
        List<Resource> resources = new ArrayList<>();
        // Resources are passed back as new objects, matched only by file name, so the loader
        // cannot depend on the original objects.
        for (Resource r : model.getResources()) resources.add(new Resource(r.getFileName(), r.getData()));

        // The JSON alone gives a cheap model with id and name; layers appear only after
        // loadDefinition.
        Watchface loaded = new Watchface(json, null);
        assertTrue(loaded.isCheap());
        assertEquals(model.id, loaded.id);
        assertEquals("Round trip", loaded.name);
        loaded.loadDefinition(json, resources);
        assertTrue(loaded.isLoaded());

        List<WatchfaceLayer> layers = loaded.getLayers();
        assertEquals(4, layers.size());
        // Layers come back in the order they were added, each as its own subclass.
        WatchfaceLayer t = layers.get(0), s = layers.get(1), m = layers.get(2), i = layers.get(3);
        assertTrue(t instanceof TextLayer && s instanceof ShapeLayer && m instanceof MarkerLayer && i instanceof ImageLayer);
        assertEquals(text.getId(), t.getId());
        assertEquals("{dh}:{dmz}", t.getPropertyRaw(LayerPropDefs.TEXT));
        assertEquals(TextEffect.STROKE, t.getPropertyRaw(LayerPropDefs.TEXT_EFFECT));
        assertEquals(Alignment.TOP_LEFT, t.getPropertyRaw(LayerPropDefs.ALIGNMENT));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) t.getPropertyRaw(LayerPropDefs.FONT));
        assertEquals(ShapeType.CIRCLE, s.getPropertyRaw(LayerPropDefs.SHAPE_TYPE));
        assertEquals(PaintStyle.STROKE, s.getPropertyRaw(LayerPropDefs.PAINT_STYLE));
        assertEquals(DisplayMode.DIMMED_ONLY, s.getPropertyRaw(LayerPropDefs.DISPLAY_MODE));
        assertEquals(Color.RED, s.getPropertyRaw(LayerPropDefs.COLOR));
        assertEquals(6, m.getPropertyRaw(LayerPropDefs.MARKER_COUNT));
        assertEquals(12.5, m.getPropertyRaw(LayerPropDefs.ROTATION));
        assertEquals(-40, i.getPropertyRaw(LayerPropDefs.POS_X));
        assertArrayEquals(new byte[]{9, 8, 7}, (byte[]) i.getPropertyRaw(LayerPropDefs.IMAGE));
        // The image bytes are resolved to a Resource object, not only kept as a raw value.
        assertTrue(i.getPropertyByDef(LayerPropDefs.IMAGE).getResource() != null);
        // Loaded layers are bound to the model that loaded them.
        assertEquals(loaded, i.getWatchface());
    }

    @Test
    public void legacyLayersAreMigratedOnLoad() throws Exception {
        byte[] png = {5, 6, 7, 8};
        // The old layout keeps opacity as text on a 0 to 255 scale, uses separate width and height
        // keys, and stores the image as Base64 inside the JSON.
        JSONObject image = new JSONObject().put("__class", "jalnemex.shared.layer.ImageLayer")
                .put("opacity", "255").put("shapewidth", 100).put("shapeheight", 50)
                .put("image", Base64.encodeToString(png, Base64.NO_WRAP));
        JSONObject shape = new JSONObject().put("__class", "jalnemex.shared.layer.ShapeLayer")
                .put("linecolor", Color.BLUE).put("shapetype", "CIRCLE");
        String json = new JSONObject().put("id", "legacy").put("name", "Old")
                .put("layers", new JSONArray().put(image).put(shape)).toString();

        Watchface model = new Watchface(json, null);
        model.loadDefinition(json, new ArrayList<Resource>());

        WatchfaceLayer i = model.getLayers().get(0), s = model.getLayers().get(1);
        assertTrue(i instanceof ImageLayer);
        // Opacity 255 becomes 100 on the current percent scale, and shapewidth and shapeheight
        // become WIDTH and HEIGHT.
        assertEquals(100, i.getPropertyRaw(LayerPropDefs.OPACITY));
        assertEquals(100, i.getPropertyRaw(LayerPropDefs.WIDTH));
        assertEquals(50, i.getPropertyRaw(LayerPropDefs.HEIGHT));
        assertArrayEquals(png, (byte[]) i.getPropertyRaw(LayerPropDefs.IMAGE));
        assertTrue(s instanceof ShapeLayer);
        // linecolor becomes COLOR, and a shape with no width gets the full face size of 320.
        assertEquals(Color.BLUE, s.getPropertyRaw(LayerPropDefs.COLOR));
        assertEquals(ShapeType.CIRCLE, s.getPropertyRaw(LayerPropDefs.SHAPE_TYPE));
        assertEquals(320, s.getPropertyRaw(LayerPropDefs.WIDTH));
    }
}
