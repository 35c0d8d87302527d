/*
 * Renders a four-layer model into a 320 px FrameLayout and checks pixels to confirm that each
 * layer lands where its properties place it, that the ambient flag filters layers by display mode
 * and swaps in the dim colour, that vertical skew shears a shape, and that expression text is
 * evaluated against the calendar. Each test builds a fresh model in setUp and renders with
 * render().
 */
package app.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.watchface.layer.props.LayerPropDefs;
import app.watchface.time.WatchCalendar;
import app.watchface2.DisplayMode;
import app.watchface2.Watchface;

import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jalnemex.shared.watchface.layer.ImageLayer;
import jalnemex.shared.watchface.layer.MarkerLayer;
import jalnemex.shared.watchface.layer.ShapeLayer;
import jalnemex.shared.watchface.layer.TextLayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerRendererTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final LayerRenderer renderer = new LayerRenderer();
    private final Watchface model = new Watchface();
    private final TextLayer text = new TextLayer();
    private FrameLayout layout;

    @Before
    public void setUp() {
        // A 100x100 red square whose centre lies at (60,60); grey when dimmed.
        ShapeLayer shape = new ShapeLayer();
        shape.setProperty(LayerPropDefs.WIDTH, 100);
        shape.setProperty(LayerPropDefs.HEIGHT, 100);
        // Positions are offsets from the face centre at 160: 160 - 100 gives the square its centre
        // at (60,60), so it covers 10 to 110 on both axes.
        shape.setProperty(LayerPropDefs.POS_X, -100);
        shape.setProperty(LayerPropDefs.POS_Y, -100);
        shape.setProperty(LayerPropDefs.COLOR, Color.RED);
        shape.setProperty(LayerPropDefs.COLOR_DIM, Color.GRAY);
        // Green text whose top-right corner lies at (300,20); bright only.
        text.setProperty(LayerPropDefs.TEXT, "8888");
        text.setProperty(LayerPropDefs.TEXT_SIZE, 60);
        text.setProperty(LayerPropDefs.COLOR, Color.GREEN);
        text.setProperty(LayerPropDefs.ALIGNMENT, app.watchface2.Alignment.TOP_RIGHT);
        // 160 + 140 = 300 and 160 - 140 = 20 give the top-right anchor point of the text.
        text.setProperty(LayerPropDefs.POS_X, 140);
        text.setProperty(LayerPropDefs.POS_Y, -140);
        text.setProperty(LayerPropDefs.DISPLAY_MODE, DisplayMode.BRIGHT_ONLY);
        // Four blue markers on the face's edge (12, 3, 6 and 9 o'clock); dimmed only.
        MarkerLayer marker = new MarkerLayer();
        marker.setProperty(LayerPropDefs.MARKER_COUNT, 4);
        marker.setProperty(LayerPropDefs.COLOR, Color.BLUE);
        marker.setProperty(LayerPropDefs.COLOR_DIM, Color.BLUE);
        marker.setProperty(LayerPropDefs.DISPLAY_MODE, DisplayMode.DIMMED_ONLY);
        // An 8x8 yellow image stretched to 60x60 around (220,220).
        Bitmap yellow = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        yellow.eraseColor(Color.YELLOW);
        ImageLayer image = new ImageLayer();
        image.setResource(LayerPropDefs.IMAGE, WatchfaceUtils.toPngBytes(yellow));
        image.setProperty(LayerPropDefs.WIDTH, 60);
        image.setProperty(LayerPropDefs.HEIGHT, 60);
        // 160 + 60 = 220 on both axes; with a size of 60 the image spans 190 to 250.
        image.setProperty(LayerPropDefs.POS_X, 60);
        image.setProperty(LayerPropDefs.POS_Y, 60);
        model.replaceLayer(shape);
        model.replaceLayer(text);
        model.replaceLayer(marker);
        model.replaceLayer(image);

        // The layout is measured and laid out at 320 square before any render, because the
        // renderer places children inside it.
        layout = new FrameLayout(context);
        layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 320, 320);
    }

    private Bitmap render(WatchCalendar calendar) {
        // inflate refills the same layout on each call, so each test sees only the children of its
        // latest render.
        renderer.inflate(context, layout, model, calendar);
        return renderer.renderToBitmap(layout);
    }

    private static int count(Bitmap b, int color, int left, int top, int right, int bottom) {
        int n = 0;
        // Counts only exact colour matches in [left,right) x [top,bottom), so anti-aliased edge
        // pixels are not counted.
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (b.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void drawsEachLayerWhereItIsPlaced() {
        Bitmap b = render(WatchfaceUtils.newCalendar());
        assertEquals(320, b.getWidth());
        assertEquals(Color.RED, b.getPixel(60, 60));
        // (15,105) lies just inside the square's corner at 10..110, while (5,60) lies left of it
        // and stays transparent.
        assertEquals(Color.RED, b.getPixel(15, 105));
        assertEquals(0, b.getPixel(5, 60));
        assertEquals(Color.YELLOW, b.getPixel(220, 220));
        // (193,247) lies inside the image's 190..250 box; (220,185) lies above its top edge at
        // 190.
        assertEquals(Color.YELLOW, b.getPixel(193, 247));
        assertEquals(0, b.getPixel(220, 185));
        // More than 300 green pixels between x 160 and 300 show that the text extends leftwards
        // from its right anchor at x 300.
        assertTrue(count(b, Color.GREEN, 160, 20, 300, 90) > 300);
        // No green above y 18 or right of x 302 confirms the top-right anchor, with two pixels of
        // slack for anti-aliasing.
        assertEquals(0, count(b, Color.GREEN, 0, 0, 320, 18) + count(b, Color.GREEN, 302, 0, 320, 320));
        // The markers are dimmed-only, so a bright render must draw none of them.
        assertEquals(0, count(b, Color.BLUE, 0, 0, 320, 320));
    }

    @Test
    public void dimModeFiltersByDisplayModeAndUsesTheDimColor() {
        renderer.setAmbient(true);
        Bitmap b = render(WatchfaceUtils.newCalendar());
        // In ambient mode the square takes COLOR_DIM (grey), the bright-only text vanishes, and
        // the markers appear.
        assertEquals(Color.GRAY, b.getPixel(60, 60));
        assertEquals(0, count(b, Color.GREEN, 0, 0, 320, 320));
        // Four markers land on the edge at 12, 3 and 6 o'clock: 10 px in from the top, right and
        // bottom of the 320 face.
        assertEquals(Color.BLUE, b.getPixel(160, 10));
        assertEquals(Color.BLUE, b.getPixel(310, 160));
        assertEquals(Color.BLUE, b.getPixel(160, 310));
        // The image has no dim colour or display mode set, so it is drawn the same in both modes.
        assertEquals(Color.YELLOW, b.getPixel(220, 220));
    }

    @Test
    public void verticalSkewSlantsTheShapeAlongY() {
        // The red shape, now 100x40 around (60,60), sheared 45 degrees along y only: its right
        // end drops below (105,60).
        ShapeLayer shape = (ShapeLayer) model.getLayers().get(0);
        shape.setProperty(LayerPropDefs.HEIGHT, 40);
        shape.setProperty(LayerPropDefs.SKEW_Y, 45);
        Bitmap b = render(WatchfaceUtils.newCalendar());
        assertEquals(Color.RED, b.getPixel(60, 60));
        // With a 45 degree shear along y, the point 45 px right of centre moves about 45 px down,
        // so (105,60) is left empty.
        assertEquals(0, b.getPixel(105, 60));
    }

    @Test
    public void anExpressionPropertyRendersToItsNumber() {
        text.setProperty(LayerPropDefs.TEXT, "{dh}*30+{dm}/2");
        WatchCalendar calendar = new WatchCalendar();
        calendar.setTimeInMillis(new GregorianCalendar(2024, 0, 5, 10, 30, 0).getTimeInMillis());
        render(calendar);
        // Child 1 is the text layer, because children follow the order in which the layers were
        // added to the model.
        TextView view = (TextView) layout.getChildAt(1);
        // At 10:30 the expression is 10*30 + 30/2 = 315, and a whole result is written without a
        // decimal part.
        assertEquals("315", view.getText().toString());
    }
}
