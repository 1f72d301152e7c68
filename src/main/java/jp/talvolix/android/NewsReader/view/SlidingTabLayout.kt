/*
 * Shows a horizontal, scrollable row of tabs, one per ViewPager page, and keeps the row scrolled
 * in step with the pager. setViewPager clears the row, registers a single TabPageChangeListener on
 * the pager and inflates one tab per adapter page, tinting each with its channel's toolbarColor
 * when the channel list is non-empty. Page events from the pager drive scrollToTab and are then
 * passed on to any listener given through setOnPageChangeListener. Tab taps are reported by index
 * through onClickListener. No tabs appear until setViewPager is called, and channels are read by
 * the same index as the adapter's pages.
 */
package jp.talvolix.android.NewsReader.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.model.Channel

class SlidingTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {
    /**
     * Left margin kept when scrolling to a tab, so 24 dp of the preceding content stays visible;
     * at density 2.0 this is 48 px.
     */
    private val mTitleOffset: Int
    /**
     * Sole child of the scroll view. Every lookup in this class treats a child index as a page
     * index.
     */
    private val mTabStrip: LinearLayout
    private var mChannels: ArrayList<Channel>? = null
    private var mViewPager: ViewPager? = null
    private var mViewPagerPageChangeListener: ViewPager.OnPageChangeListener? = null
    /**
     * Created once and reused, which is what lets setViewPager remove an earlier registration of
     * the same object.
     */
    private val mTabPageChangeListener = TabPageChangeListener()

    var onClickListener: OnListener? = null

    fun interface OnListener {
        fun onClick(position: Int)
    }

    init {
        isHorizontalScrollBarEnabled = false
        // Stretches the strip to at least the view's width, so the weight of 1 on each tab spreads
        // a few tabs across the full width.
        isFillViewport = true
        mTitleOffset = (TITLE_OFFSET_DIPS * resources.displayMetrics.density).toInt()
        mTabStrip = LinearLayout(context)
        mTabStrip.setBackgroundColor(Color.TRANSPARENT)
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun populateTabStrip() {
        // Only reached from setViewPager after the pager is checked non-null; the adapter must
        // already be set, or the !! below throws.
        val adapter = mViewPager!!.adapter
        val tabClickListener = TabClickListener()
        val density = resources.displayMetrics.density
        val count = adapter!!.count
        for (i in 0 until count) {
            val tabView =
                LayoutInflater.from(context).inflate(R.layout.view_sliding_tab, mTabStrip, false)
            val textView =
                tabView.findViewById<TextView>(R.id.view_sliding_tab_text)
            val viewBar = tabView.findViewById<View>(R.id.view_sliding_tab_bar)
            // One listener is shared by all tabs; it finds the tapped tab by identity rather than
            // by a stored index.
            tabView.findViewById<View>(R.id.view_sliding_tab_main).setOnClickListener(tabClickListener)
            textView.text = adapter.getPageTitle(i)
            // Colours apply only when channels is non-empty, and channels then needs an entry for
            // every adapter page; an empty list leaves the layout's own colours.
            if (mChannels != null) {
                if (mChannels!!.size > 0) {
                    textView.setTextColor(mChannels!![i].toolbarColor)
                    viewBar.setBackgroundColor(mChannels!![i].toolbarColor)
                }
            }
            // Width WRAP_CONTENT with weight 1 shares any leftover strip width evenly among the
            // tabs.
            mTabStrip.addView(
                tabView,
                LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
        }
    }

    /**
     * Scrolls so that the tab at tabIndex, moved right by positionOffset pixels, sits mTitleOffset
     * from the left edge; out-of-range indexes are ignored. Example: tab left 300, offset 50,
     * margin 48 gives scrollTo(302).
     */
    private fun scrollToTab(tabIndex: Int, positionOffset: Int) {
        val tabStripChildCount = mTabStrip.childCount
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return
        }
        val selectedChild = mTabStrip.getChildAt(tabIndex)
        if (selectedChild != null) {
            // The first tab at rest gets no margin, so the row scrolls fully back to 0.
            val extraOffset = if (tabIndex > 0 || positionOffset > 0) mTitleOffset else 0
            scrollTo(selectedChild.left + positionOffset - extraOffset, 0)
        }
    }

    /**
     * Paints the tab at position in the given colour and resets every other tab to TAB_TEXT_COLOR.
     * Each tab root must be a FrameLayout whose first child is the TextView.
     */
    fun clearColor(position: Int, color: Int) {
        val count = mTabStrip.childCount
        for (n in 0 until count) {
            val tab = mTabStrip.getChildAt(n) as FrameLayout
            val textView = tab.getChildAt(0) as TextView
            if (n == position) {
                textView.setTextColor(color)
            } else {
                textView.setTextColor(TAB_TEXT_COLOR)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (mViewPager != null) {
            // Re-aligns the row to the pager's current page on attach, with no offset within the
            // page.
            scrollToTab(mViewPager!!.currentItem, 0)
        }
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        // Only one forwarded listener is kept; a later call replaces it. Events reach it after
        // this view has scrolled itself.
        mViewPagerPageChangeListener = listener
    }

    fun setViewPager(viewPager: ViewPager?, channels: ArrayList<Channel>) {
        // Clearing first means a repeat call rebuilds the row instead of appending to it. With a
        // null pager the row stays empty, but the null pager and the channels are still stored.
        mTabStrip.removeAllViews()
        mChannels = channels
        mViewPager = viewPager
        if (viewPager != null) {
            // One listener per pager, so a rebuilt tab row reports each page change once.
            viewPager.removeOnPageChangeListener(mTabPageChangeListener)
            viewPager.addOnPageChangeListener(mTabPageChangeListener)
            populateTabStrip()
            if (mChannels != null) {
                if (mChannels!!.size > 0) {
                    // Highlights the first tab with channel 0's colour and greys the rest,
                    // whatever the pager's current item is.
                    clearColor(0, mChannels!![0].toolbarColor)
                }
            }
        }
    }

    /**
     * Searches the strip's children for the clicked view and reports its index. The return stops
     * at the first match. A click with no matching child, or with no onClickListener set, does
     * nothing.
     */
    inner class TabClickListener : OnClickListener {
        override fun onClick(v: View) {
            for (i in 0 until mTabStrip.childCount) {
                if (v === mTabStrip.getChildAt(i)) {
                    if (onClickListener != null) {
                        onClickListener!!.onClick(i)
                    }
                    return
                }
            }
        }
    }

    inner class TabPageChangeListener : ViewPager.OnPageChangeListener {
        /**
         * Last state passed to onPageScrollStateChanged; it starts at 0, which is
         * ViewPager.SCROLL_STATE_IDLE.
         */
        var mScrollState = 0
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            val tabStripChildCount = mTabStrip.childCount
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return
            }
            val selectedTitle = mTabStrip.getChildAt(position)
            // Turns the swipe fraction into pixels of the current tab's width: a 200 px tab at
            // offset 0.25 gives 50, so the row slides in step with the pages.
            val extraOffset = selectedTitle?.width?.times(positionOffset)?.toInt() ?: 0
            scrollToTab(position, extraOffset)
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener!!.onPageScrolled(
                    position,
                    positionOffset,
                    positionOffsetPixels
                )
            }
        }

        override fun onPageSelected(position: Int) {
            // While the pager is dragging or settling, onPageScrolled already moves the row, so a
            // jump here happens only when the selection arrives in the idle state.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                scrollToTab(position, 0)
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener!!.onPageSelected(position)
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            // Stored before forwarding, so the next onPageSelected sees the current state.
            mScrollState = state
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener!!.onPageScrollStateChanged(state)
            }
        }
    }

    companion object {
        private const val TITLE_OFFSET_DIPS = 24
        private const val TAB_VIEW_PADDING_DIPS = 16
        private const val TAB_VIEW_PADDING_DIPS_LR = 24
        private const val TAB_VIEW_TEXT_SIZE_SP = 12
        /**
         * Colour given by clearColor to every tab except the highlighted one.
         */
        private const val TAB_TEXT_COLOR = Color.GRAY
    }
}
