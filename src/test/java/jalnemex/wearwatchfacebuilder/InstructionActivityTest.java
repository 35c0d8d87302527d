/*
 * Checks the instruction pager and the external link screen. The pager has ten pages, and as each
 * one is shown, the indicator's filled circle has to move further right. Its position is found by
 * drawing the indicator into a bitmap and averaging the x of pixels in the primary colour. NATIVE
 * graphics mode is what makes that drawing produce real pixels. The second test checks that a VIEW
 * link resolves to ExternalLinkActivity and that the screen shows only the link's path.
 */
package jalnemex.wearwatchfacebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstructionActivityTest {

    @Test
    public void pagesThroughTenInstructionsWithTheIndicatorFollowing() {
        InstructionActivity activity = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        View indicator = activity.findViewById(R.id.indicator);
        // Listed in page order, so the ninth page shows instruction_10 and the tenth shows
        // instruction_9.
        int[] texts = {R.string.instruction_1, R.string.instruction_2, R.string.instruction_3, R.string.instruction_4,
                R.string.instruction_5, R.string.instruction_6, R.string.instruction_7, R.string.instruction_8,
                R.string.instruction_10, R.string.instruction_9};
        assertEquals(10, pager.getAdapter().getCount());

        // lastX starts at -1, so the first page passes at any x from 0 up. Each later page must be
        // strictly further right.
        for (int page = 0, lastX = -1; page < 10; page++) {
            // false turns off smooth scrolling, so the pager lands on the page at once. Idling
            // lets the layout settle.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(texts[page]), shownText(pager));
            int x = filledCircleX(indicator, activity.getResources().getColor(R.color.primary));
            assertTrue("the filled circle moves right on page " + page, x > lastX);
            lastX = x;
        }
    }

    @Test
    public void externalLinkShowsThePathOfItsUri() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://repository.example/watchfaces/42"));
        // the manifest routes the link to this screen
        assertEquals(ExternalLinkActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(link, 0).activityInfo.name);

        ExternalLinkActivity activity = Robolectric.buildActivity(ExternalLinkActivity.class, link).setup().get();
        // Only the path is shown, without the scheme or host.
        assertEquals("/watchfaces/42", ((TextView) activity.findViewById(R.id.link)).getText().toString());
    }

    private static String shownText(ViewPager pager) {
        // The visible page is the child whose left edge equals the pager's scroll offset. The
        // other children are neighbouring pages kept off screen.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return ((TextView) pager.getChildAt(i).findViewById(R.id.instructionText)).getText().toString();
        throw new AssertionError("no page shown");
    }

    /** The mean x of the fill-coloured pixels on the indicator's middle row. */
    private static int filledCircleX(View indicator, int fill) {
        // Draws the indicator at its own size and scans only the middle row. Pixels that are not
        // exactly the fill colour, such as blended edges, are left out.
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        int sum = 0, count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            if (bitmap.getPixel(x, bitmap.getHeight() / 2) == fill) {
                sum += x;
                count++;
            }
        // Fails when no pixel matches, before the division. Example: matches at x 10 to 14 sum to
        // 60 over 5 pixels, giving 12 by integer division.
        assertTrue("one circle is filled", count > 0);
        return sum / count;
    }
}
