/*
 * Checks editing rules that layers apply when a property is set: the aspect-ratio lock, the
 * constraints of the line shape, and which properties are visible under the current settings.
 */
package app.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.watchface.layer.events.ChangeTracker;
import app.watchface.layer.props.LayerPropDef;
import app.watchface.layer.props.LayerPropDefs;
import app.watchface.layer.props.LayerProperty;
import app.watchface2.PaintStyle;
import app.watchface2.ShapeType;
import app.watchface2.Watchface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jalnemex.shared.watchface.layer.ImageLayer;
import jalnemex.shared.watchface.layer.ShapeLayer;
import jalnemex.shared.watchface.layer.TextLayer;
import jalnemex.shared.watchface.layer.WatchfaceLayer;

/** The editing rules the layer editor rests on, on layers bound to a watchface as it binds them. */
@RunWith(RobolectricTestRunner.class)
public class LayerRulesTest {

    /**
     * The layer is replaced into a model that has a context, because the rules are checked on a
     * layer bound to a watchface; the model is dropped and only the layer is returned.
     */
    private static <T extends WatchfaceLayer> T bound(T layer) {
        Watchface model = new Watchface();
        model.setContext(RuntimeEnvironment.getApplication());
        model.replaceLayer(layer);
        return layer;
    }

    @Test
    public void aspectRatioLockScalesTheOtherSideAndTellsTheTracker() {
        ImageLayer image = bound(new ImageLayer());
        final List<LayerPropDef> reset = new ArrayList<>();
        ChangeTracker tracker = new ChangeTracker() {
            @Override public void onPropertyChanged(LayerProperty property, boolean save) { }
            @Override public void resetProperty(LayerPropDef def) { reset.add(def); }
        };
        // The tracker sits on the WIDTH property, yet it hears the reset of HEIGHT when the lock
        // rescales the other side.
        image.getPropertyByDef(LayerPropDefs.WIDTH).setChangeTracker(tracker);
        image.setProperty(LayerPropDefs.ASPECT_RATIO, false);
        image.setProperty(LayerPropDefs.WIDTH, 200);
        image.setProperty(LayerPropDefs.HEIGHT, 100);
        assertEquals(200, image.getPropertyRaw(LayerPropDefs.WIDTH));
        // With the lock off, both sides keep the values set and no reset is reported.
        assertTrue(reset.isEmpty());

        image.setProperty(LayerPropDefs.ASPECT_RATIO, true);
        image.setProperty(LayerPropDefs.WIDTH, 300);
        // With the lock on, the 200:100 ratio holds: width 300 gives height 300 / 2 = 150.
        assertEquals(150, image.getPropertyRaw(LayerPropDefs.HEIGHT));
        assertEquals(LayerPropDefs.HEIGHT, reset.get(0));
        image.setProperty(LayerPropDefs.HEIGHT, 51);
        // The lock works both ways: height 51 gives width 51 * 2 = 102.
        assertEquals(102, image.getPropertyRaw(LayerPropDefs.WIDTH));
    }

    @Test
    public void lineShapeForcesWidthAndFill() {
        ShapeLayer shape = bound(new ShapeLayer());
        shape.setProperty(LayerPropDefs.WIDTH, 50);
        shape.setProperty(LayerPropDefs.PAINT_STYLE, PaintStyle.STROKE);
        shape.setProperty(LayerPropDefs.SHAPE_TYPE, ShapeType.LINE);
        // Choosing LINE forces the width down from 50 to 1 and the paint style from STROKE back to
        // FILL.
        assertEquals(1, shape.getPropertyRaw(LayerPropDefs.WIDTH));
        assertEquals(PaintStyle.FILL, shape.getPropertyRaw(LayerPropDefs.PAINT_STYLE));
    }

    @Test
    public void conditionsShowPropertiesOnlyWhereTheyApply() {
        ShapeLayer shape = bound(new ShapeLayer());
        TextLayer text = bound(new TextLayer());
        // STROKE_WIDTH stays hidden until the paint style is STROKE.
        assertFalse(shape.getPropertyByDef(LayerPropDefs.STROKE_WIDTH).isVisible());
        shape.setProperty(LayerPropDefs.PAINT_STYLE, PaintStyle.STROKE);
        assertTrue(shape.getPropertyByDef(LayerPropDefs.STROKE_WIDTH).isVisible());
        assertTrue(shape.getPropertyByDef(LayerPropDefs.WIDTH).isVisible());
        // A text layer hides WIDTH, and no layer shows ID.
        assertFalse(text.getPropertyByDef(LayerPropDefs.WIDTH).isVisible());
        assertFalse(text.getPropertyByDef(LayerPropDefs.ID).isVisible());
    }
}
