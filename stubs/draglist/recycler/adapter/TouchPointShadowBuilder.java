// Stand-in for the drag-and-drop RecyclerView adapter library (draglist.recycler.adapter), which no
// registry serves: a drag shadow of the row, held at the point where it was touched.
package draglist.recycler.adapter;

import android.graphics.Point;
import android.view.View;

public class TouchPointShadowBuilder extends View.DragShadowBuilder
{
    private final Point touchPoint;

    public TouchPointShadowBuilder(View view, Point touchPoint)
    {
        super(view);
        this.touchPoint = new Point(touchPoint);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint)
    {
        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
        outShadowTouchPoint.set(Math.min(Math.max(touchPoint.x, 0), outShadowSize.x),
                Math.min(Math.max(touchPoint.y, 0), outShadowSize.y));
    }
}
