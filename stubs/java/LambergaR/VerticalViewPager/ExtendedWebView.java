// Stand-in for LambergaR.VerticalViewPager.ExtendedWebView (the VerticalViewPager library, not
// served by any registry): a WebView that tells the vertical pager whether its page can still
// scroll up or down, so the pager pages only once the article is scrolled to its end.
package LambergaR.VerticalViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ExtendedWebView extends WebView {
    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Negative direction: can scroll up (towards the top); positive: can scroll down.
     */
    public boolean canScrollVertical(int direction) {
        final int offset = computeVerticalScrollOffset();
        final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range <= 0) {
            return false;
        }
        if (direction < 0) {
            return offset > 0;
        }
        return offset < range - 1;
    }
}
