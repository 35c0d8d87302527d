// Stand-in for ViewPagerIndicator's CirclePageIndicator (com.viewpagerindicator), whose served builds take only the
// old support-library ViewPager: one circle per page of an androidx ViewPager, outlined in the stroke colour, the
// current page filled with the fill colour; it follows the pager's page changes.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        // The attributes go only to View; the library also reads the indicator's colours and
        // radius from them.
        super(context, attrs);
        radius = 3 * getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        // No check for a missing adapter, which the library rejects with an IllegalStateException.
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        requestLayout();
    }

    private int getCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int extent = (int) Math.ceil(2 * radius + strokePaint.getStrokeWidth());
        int width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(Math.max(0, getCount() - 1) * 3 * radius) + extent;
        int height = getPaddingTop() + getPaddingBottom() + extent;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // circles sit 3 radii apart, the row centred horizontally
        float step = 3 * radius;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * step) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++, x += step) {
            if (i == currentPage) {
                canvas.drawCircle(x, y, radius, fillPaint);
            }
            canvas.drawCircle(x, y, radius, strokePaint);
        }
    }

    /**
     * Empty here, so the filled circle jumps on selection instead of sliding during a scroll as in
     * the library.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
