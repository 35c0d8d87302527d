// Stand-in for the drag-and-drop RecyclerView adapter library (draglist.recycler.adapter), which no
// registry serves: rows are reordered through the platform drag events (View.startDragAndDrop and a
// View.OnDragListener on the RecyclerView).
package draglist.recycler.adapter;

import android.content.ClipData;
import android.graphics.Point;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class DragDropAdapter<VH extends DragDropAdapter.DragViewHolder> extends RecyclerView.Adapter<VH>
{
    private long draggingId = RecyclerView.NO_ID;

    public DragDropAdapter(final RecyclerView recyclerView)
    {
        setHasStableIds(true);
        recyclerView.setOnDragListener(new View.OnDragListener()
        {
            @Override
            public boolean onDrag(View v, DragEvent event)
            {
                if (draggingId == RecyclerView.NO_ID)
                    return false;
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_LOCATION:
                        View over = recyclerView.findChildViewUnder(event.getX(), event.getY());
                        int to = over == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(over);
                        int from = findPosition(draggingId);
                        if (from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION && from != to
                                && onItemMove(from, to))
                            notifyItemMoved(from, to);
                        break;
                    case DragEvent.ACTION_DROP:
                    case DragEvent.ACTION_DRAG_ENDED:
                        draggingId = RecyclerView.NO_ID;
                        notifyDataSetChanged();
                        onDragFinished();
                        break;
                }
                return true;
            }
        });
    }

    /** Position of the row with the given item id, or RecyclerView.NO_POSITION. */
    public abstract int findPosition(long itemId);

    /** Moves the item in the backing list; true when it moved. */
    public abstract boolean onItemMove(int fromPosition, int toPosition);

    /** Called once when a drag ends (dropped or cancelled). */
    public void onDragFinished()
    {
    }

    /** The id of the row being dragged, or RecyclerView.NO_ID. */
    public long getDraggingId()
    {
        return draggingId;
    }

    public static abstract class DragViewHolder extends RecyclerView.ViewHolder
    {
        private final DragDropAdapter adapter;
        private final Point touchPoint = new Point();

        public DragViewHolder(DragDropAdapter adapter, View itemView)
        {
            super(itemView);
            this.adapter = adapter;
            itemView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    touchPoint.set((int) event.getX(), (int) event.getY());
                    return false;
                }
            });
        }

        public abstract View.DragShadowBuilder createDragShadow(View v, Point touchPoint);

        /** Starts dragging this row; its id travels as the drag's local state. */
        public void startDrag()
        {
            long id = getItemId();
            adapter.draggingId = id;
            if (!itemView.startDragAndDrop(ClipData.newPlainText("", ""), createDragShadow(itemView, touchPoint), id, 0)) {
                adapter.draggingId = RecyclerView.NO_ID;
            }
            adapter.notifyItemChanged(getAdapterPosition());
        }
    }
}
