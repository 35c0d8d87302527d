/*
 * Scrolls a strip of text tabs built from a ViewPager's adapter and keeps them in step with the
 * pager both ways. Tab clicks set the pager's current item, and the pager's page-change listener
 * calls select, which marks the tab selected, scrolls it into view and redraws the strip. The
 * strip draws its own indicator from the shared selected index.
 */
package jalnemex.wearwatchfacebuilder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs over a ViewPager: one tab per page titled by the adapter's page title, the
 * selected page underlined, and tapping a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    /**
     * Read only by setViewPager, so set it before calling that.
     */
    private boolean distributeEvenly = false;
    private int selected = 0;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport lets evenly distributed tabs stretch across the full width when they fit.
        setFillViewport(true);
        indicatorPaint.setColor(0xFF1565C0);
        tabStrip = new LinearLayout(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                // getChildAt returns null for an index outside the tabs, for example when there is
                // no adapter, and then nothing is drawn.
                View tab = getChildAt(selected);
                if (tab != null) {
                    int h = getHeight();
                    // A 6-pixel bar along the bottom edge, spanning the selected tab from its left
                    // to its right.
                    canvas.drawRect(tab.getLeft(), h - 6, tab.getRight(), h, indicatorPaint);
                }
            }
        };
        // LinearLayout skips onDraw by default; without this call the indicator would never paint.
        tabStrip.setWillNotDraw(false);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(final ViewPager viewPager) {
        // The tabs are rebuilt from scratch on each call.
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // A null adapter yields no tabs.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(32, 24, 32, 24);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Even distribution uses width 0 and weight 1, so each tab gets an equal share of the
            // strip.
            tabStrip.addView(tab, distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Syncs the highlight to the pager's current page at setup, since onPageSelected fires
        // only on later changes.
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        View tab = tabStrip.getChildAt(position);
        // Scrolls so the tab's left edge lines up with the start of the viewport.
        if (tab != null) smoothScrollTo(tab.getLeft(), 0);
        // Forces the strip's onDraw to run again so the indicator moves to the new tab.
        tabStrip.invalidate();
    }
}
