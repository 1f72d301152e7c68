// Stand-in for com.mobeta.android.dslv.DragSortListView (the DragSortListView library, not served
// by any registry): a ListView whose rows can be dragged to a new place. A drag is started by the
// touch listener (DragSortController), the FloatViewManager makes the floating copy of the row that
// follows the finger, and on release the DropListener hears drop(from, to), in positions of the
// adapter's data (header rows not counted).
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {
    private DropListener dropListener;
    private FloatViewManager floatViewManager;
    private boolean dragEnabled = true;
    private int dragFrom = INVALID_POSITION;
    private View floatView;
    private int floatTop;
    private int touchOffset;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface FloatViewManager {
        /** The view that floats under the finger while the row at this list position is dragged. */
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    boolean isDragging() {
        return dragFrom != INVALID_POSITION;
    }

    /**
     * Starts dragging the row at this list position, touched at y. Header and footer rows don't
     * move.
     */
    boolean startDrag(int position, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (!dragEnabled || floatViewManager == null || isDragging() || row == null
                || position < getHeaderViewsCount() || position >= getCount() - getFooterViewsCount()) {
            return false;
        }
        floatView = floatViewManager.onCreateFloatView(position);
        if (floatView == null) {
            return false;
        }
        floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        floatView.layout(0, 0, row.getWidth(), row.getHeight());
        dragFrom = position;
        touchOffset = y - row.getTop();
        floatTop = row.getTop();
        invalidate();
        return true;
    }

    void dragTo(int y) {
        floatTop = y - touchOffset;
        // Near the top or bottom edge the list scrolls, so rows out of sight can be reached.
        int edge = floatView.getHeight() / 2;
        if (y < edge && canScrollList(-1)) {
            scrollListBy(-edge / 2);
        } else if (y > getHeight() - edge && canScrollList(1)) {
            scrollListBy(edge / 2);
        }
        invalidate();
    }

    /**
     * Ends the drag over y: the row lands on the data row under the finger, or the first or last
     * one when the finger is above or below them.
     */
    void stopDrag(int y, boolean drop) {
        int from = dragFrom - getHeaderViewsCount();
        int position = getFirstVisiblePosition();
        for (int i = 1; i < getChildCount(); i++) {
            if (y >= getChildAt(i).getTop()) {
                position = getFirstVisiblePosition() + i;
            }
        }
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        int to = Math.max(first, Math.min(last, position)) - getHeaderViewsCount();
        floatViewManager.onDestroyFloatView(floatView);
        floatView = null;
        dragFrom = INVALID_POSITION;
        invalidate();
        if (drop && dropListener != null) {
            dropListener.drop(from, to);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isDragging() || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate(0, floatTop);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
