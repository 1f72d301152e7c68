// Stand-in for com.mobeta.android.dslv.DragSortController (the DragSortListView library, not served
// by any registry): the touch listener of a DragSortListView that starts a drag when a row is
// touched on its drag handle (drag-init mode ON_DOWN) or moved from it (any other mode), moves it
// with the finger and drops it on release. It is also the FloatViewManager: the floating row is a
// picture of the row on the background colour. Removing rows is not offered (the project turns it
// off).
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {
    public static final int ON_DOWN = 0;
    public static final int FLING_REMOVE = 1;

    private final DragSortListView listView;
    private final int touchSlop;
    private int dragHandleId;
    private int dragInitMode;
    private boolean sortEnabled = true;
    private int backgroundColor = Color.BLACK;
    private int downPosition = AdapterView.INVALID_POSITION;
    private int downY;

    /**
     * removeMode, clickRemoveId and flingHandleId set up removing rows, which is not offered.
     */
    public DragSortController(DragSortListView listView, int dragHandleId, int dragInitMode, int removeMode,
                              int clickRemoveId, int flingHandleId) {
        this.listView = listView;
        this.dragHandleId = dragHandleId;
        this.dragInitMode = dragInitMode;
        this.touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    /**
     * Removing rows is not offered, so there is nothing to turn on or off.
     */
    public void setRemoveEnabled(boolean enabled) {
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    /**
     * Removing rows is not offered, so the mode has no effect.
     */
    public void setRemoveMode(int mode) {
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPosition = sortEnabled ? handlePosition(x, y) : AdapterView.INVALID_POSITION;
                downY = y;
                return dragInitMode == ON_DOWN && downPosition != AdapterView.INVALID_POSITION
                        && listView.startDrag(downPosition, y);
            case MotionEvent.ACTION_MOVE:
                if (!listView.isDragging() && downPosition != AdapterView.INVALID_POSITION
                        && Math.abs(y - downY) > touchSlop) {
                    listView.startDrag(downPosition, downY);
                }
                if (listView.isDragging()) {
                    listView.dragTo(y);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downPosition = AdapterView.INVALID_POSITION;
                if (listView.isDragging()) {
                    listView.stopDrag(y, event.getActionMasked() == MotionEvent.ACTION_UP);
                    return true;
                }
                return false;
            default:
                return listView.isDragging();
        }
    }

    /**
     * The list position of the row whose drag handle is at (x, y); the whole row is the handle
     * when no handle id is set.
     */
    private int handlePosition(int x, int y) {
        int position = listView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return position;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = dragHandleId == 0 || row == null ? row : row.findViewById(dragHandleId);
        if (handle == null) {
            return AdapterView.INVALID_POSITION;
        }
        Rect bounds = new Rect();
        handle.getDrawingRect(bounds);
        listView.offsetDescendantRectToMyCoords(handle, bounds);
        return bounds.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        ImageView floatView = new ImageView(listView.getContext());
        floatView.setBackgroundColor(backgroundColor);
        floatView.setImageBitmap(bitmap);
        return floatView;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
    }
}
