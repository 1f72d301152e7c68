// Stand-in for LambergaR.VerticalViewPager.VerticalViewPager (the VerticalViewPager library, not
// served by any registry): a ViewPager that pages vertically. It is androidx's ViewPager with the
// axes of the touch events swapped and a page transformer that stacks the pages top to bottom.
// A vertical drag pages only when the page under the finger cannot scroll further that way.
// getItems() lists the pages the pager holds (ItemInfo: the adapter's object and its position).
package LambergaR.VerticalViewPager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class VerticalViewPager extends ViewPager {
    private PageTracker tracker;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // ViewPager lays the pages out side by side: undo that and stack them instead.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        }, View.LAYER_TYPE_NONE);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    /**
     * The one listener told of page changes (besides those added with addOnPageChangeListener).
     */
    @SuppressWarnings("deprecation")
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
    }

    /**
     * A page the pager holds: the object the adapter's instantiateItem returned, and its position.
     */
    public static class ItemInfo {
        public Object object;
        public int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    /**
     * The pages the pager holds now, in position order.
     */
    public List<ItemInfo> getItems() {
        return tracker == null ? new ArrayList<ItemInfo>() : new ArrayList<>(tracker.items);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (tracker != null) {
            tracker.adapter.unregisterDataSetObserver(tracker.observer);
        }
        tracker = adapter == null ? null : new PageTracker(adapter);
        super.setAdapter(tracker);
    }

    @Override
    public PagerAdapter getAdapter() {
        return tracker == null ? null : tracker.adapter;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        boolean intercepted = super.onInterceptTouchEvent(swapAxes(ev));
        // The pages get the event as it was.
        ev.setLocation(x, y);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        boolean handled = super.onTouchEvent(swapAxes(ev));
        ev.setLocation(x, y);
        return handled;
    }

    /**
     * ViewPager reads x as the paging axis: give it the vertical position scaled to the page width,
     * and the horizontal one scaled to the height.
     */
    private MotionEvent swapAxes(MotionEvent ev) {
        int width = getWidth();
        int height = getHeight();
        if (width > 0 && clientHeight() > 0) {
            ev.setLocation((ev.getY() - getPaddingTop()) / clientHeight() * width, ev.getX() / width * height);
        }
        return ev;
    }

    private int clientHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * ViewPager asks this with swapped axes (see swapAxes): dx is a vertical move, x the position
     * down the pager and y the one across it. Map the point back and ask the pages vertically.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        int realX = Math.round((float) y / getHeight() * getWidth());
        int realY = Math.round((float) x / getWidth() * clientHeight()) + getPaddingTop();
        return pageCanScroll(v, checkV, dx, realX, realY);
    }

    private static boolean pageCanScroll(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                float childX = x + v.getScrollX() - child.getLeft() - child.getTranslationX();
                float childY = y + v.getScrollY() - child.getTop() - child.getTranslationY();
                if (child.getVisibility() == VISIBLE
                        && childX >= 0 && childX < child.getWidth() && childY >= 0 && childY < child.getHeight()
                        && pageCanScroll(child, true, dy, (int) childX, (int) childY)) {
                    return true;
                }
            }
        }
        if (!checkV) {
            return false;
        }
        if (v instanceof ExtendedWebView) {
            return ((ExtendedWebView) v).canScrollVertical(-dy);
        }
        return v.canScrollVertically(-dy);
    }

    /**
     * Passes every call to the caller's adapter and notes which objects it instantiated and
     * destroyed, for getItems(). getAdapter() still returns the caller's adapter.
     */
    private static final class PageTracker extends PagerAdapter {
        final PagerAdapter adapter;
        final List<ItemInfo> items = new ArrayList<>();
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetChanged();
            }
        };

        PageTracker(PagerAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public void startUpdate(ViewGroup container) {
            adapter.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = adapter.instantiateItem(container, position);
            int index = 0;
            while (index < items.size() && items.get(index).position < position) {
                index++;
            }
            items.add(index, new ItemInfo(object, position));
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            adapter.destroyItem(container, position, object);
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).object == object) {
                    items.remove(i);
                }
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            adapter.setPrimaryItem(container, position, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            adapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }

        @Override
        public Parcelable saveState() {
            return adapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            adapter.restoreState(state, loader);
        }

        @Override
        public int getItemPosition(Object object) {
            int position = adapter.getItemPosition(object);
            if (position >= 0) {
                for (ItemInfo item : items) {
                    if (item.object == object) {
                        item.position = position;
                    }
                }
            }
            return position;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return adapter.getPageTitle(position);
        }

        @Override
        public float getPageWidth(int position) {
            return adapter.getPageWidth(position);
        }
    }
}
