/*
 * Builds a navigation drawer: a ListView inflated from view_drawer, with a lazily built header and
 * footer, that lists channels through a DrawerListAdapter. Clicks on header buttons, footer
 * buttons and list rows are passed to one OnDrawerListener set by the host, and are dropped while
 * none is set. The constructors run init, which builds the header and footer, so the cached title
 * view exists before any setter runs. setListItems must run before setPosition, and setReadItems
 * does nothing until it has.
 */
package jp.talvolix.android.NewsReader.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import java.util.ArrayList
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.adapter.DrawerListAdapter
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.model.Drawer
import jp.talvolix.android.NewsReader.state.IndexContext
import ui.DrawerClickListener

class DrawerView : FrameLayout {
    private var mDrawerHeader: View? = null
    private var mDrawerFooter: View? = null
    private var mDrawerTextView: TextView? = null
    private var onDrawerListener: OnDrawerListener? = null

    companion object {
        /**
         * These static entry points forward a click to the registered listener through a safe
         * call, so a click before setOnDrawerListener does nothing.
         */
        @JvmStatic fun handleHeaderButtonClick(drawerView: DrawerView, view: View) { drawerView.onDrawerListener?.onUpdate() }
        @JvmStatic fun handleSettingButtonClick(drawerView: DrawerView, view: View) { drawerView.onDrawerListener?.onSetting() }
        @JvmStatic fun handleClipButtonClick(drawerView: DrawerView, view: View) { drawerView.onDrawerListener?.onClipStore() }
        @JvmStatic fun handleAppInfoButtonClick(drawerView: DrawerView, view: View) { drawerView.onDrawerListener?.onClickAppInfo() }
    }

    interface OnDrawerListener {
        fun onUpdate()
        fun onClipStore()
        fun onSetting()
        fun onClickAppInfo()
        fun onClickChannel(position: Int)
    }

    // インスタンス生成時この独自(xml)LayoutからListViewを見つけてMemberへ退避しておく
    private var mListView: ListView? = null

    private val footer: View?
        get() {
            // The footer is inflated only on first access and then cached, so its three click
            // listeners are attached once.
            if (mDrawerFooter == null) {
                mDrawerFooter = View.inflate(context, R.layout.view_drawer_footer, null)
                mDrawerFooter!!.findViewById<View>(R.id.view_drawer_footer_button)
                    .setOnClickListener(DrawerClickListener(this, 1))
                mDrawerFooter!!.findViewById<View>(R.id.view_drawer_footer_clip)
                    .setOnClickListener(DrawerClickListener(this, 2))
                mDrawerFooter!!.findViewById<View>(R.id.view_drawer_footer_app)
                    .setOnClickListener(DrawerClickListener(this, 3))
            }
            return mDrawerFooter
        }

    private val header: View?
        get() {
            // The first access inflates the header and caches the title TextView that
            // setUpdateTime writes to later.
            if (mDrawerHeader == null) {
                mDrawerHeader = View.inflate(context, R.layout.view_drawer_header, null)
                mDrawerTextView = mDrawerHeader!!.findViewById<TextView>(R.id.view_drawer_header_title)
                mDrawerHeader!!.findViewById<View>(R.id.view_drawer_header_button)
                    .setOnClickListener(DrawerClickListener(this, 0))
            }
            return mDrawerHeader
        }

    constructor(context: Context)
    /**
     * ドローワを初期化する
     */
            : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    private fun init() {
        val layout = LayoutInflater.from(context)
            .inflate(R.layout.view_drawer, this)
        mListView = layout.findViewById<ListView>(R.id.view_drawer_listview)
        // Once a header or footer is added, ListView wraps any adapter set later in a
        // HeaderViewListAdapter, so setPosition and setReadItems unwrap it with a cast.
        mListView!!.addHeaderView(header)
        mListView!!.addFooterView(footer)
    }

    /**
     * ドローワに独自の更新日時をセットする
     *
     * @param updateTime 更新日時
     */
    fun setUpdateTime(updateTime: String?) {
        // This is non-null after construction because init reads header, which assigns it.
        mDrawerTextView!!.text = updateTime
    }

    fun setIndexState(indexContext: IndexContext) {
        if (mDrawerHeader != null) {
            // The header label is chosen by isDate: true gives the date heading, and false gives
            // the ranking heading.
            mDrawerHeader!!.findViewById<TextView>(R.id.view_drawer_header_state).text =
                context.getString(
                    if (indexContext.isDate) R.string.drawer_first_head_date else R.string.drawer_first_head_ranking
                )
        }
    }

    /**
     * ドローワにリストアイテムとしてチャンネル設定情報をセットする
     */
    fun setListItems(channels: ArrayList<Channel>?) {
        // A null list returns early and leaves any existing adapter and click listener in place.
        if (channels == null) {
            return
        }
        val items = ArrayList<Drawer?>()
        for (c in channels) {
            items.add(Drawer(c.id, c.title, 0, c.toolbarColor))
        }
        val adapter = DrawerListAdapter(context, items)
        // 初期はリスト上部のカテゴリが選択される
        if (channels.size > 0) {
            // With one or more channels, the first row is preselected using that channel's toolbar
            // color. An empty list gets an adapter with no selection.
            adapter.setPosition(0, channels[0].toolbarColor)
        }
        mListView!!.setAdapter(adapter)
        // ListView counts the header row in position, so tapping the first channel reports 1, not
        // 0.
        mListView!!.setOnItemClickListener { _, _, position, _ ->
            onDrawerListener?.onClickChannel(position)
        }
    }

    /**
     * リスト選択位置を設定する
     *
     * @param position リスト選択位置
     */
    fun setPosition(position: Int, toolbarColor: Int) {
        // This needs setListItems to have set an adapter first, because getAdapter is cast without
        // a null check.
        val adapter = (mListView!!.getAdapter() as HeaderViewListAdapter).wrappedAdapter as DrawerListAdapter
        adapter.setPosition(position, toolbarColor)
        // The adapter is notified here so the new selection is redrawn at once.
        adapter.notifyDataSetChanged()
    }

    /**
     * 既読Drawerリスト情報をセットする
     *
     * @param readItems
     * 既読Drawer
     */
    fun setReadItems(readItems: List<Drawer?>?) {
        // Before setListItems has run there is no adapter, so read state is ignored.
        if (mListView!!.getAdapter() == null) {
            return
        }
        val adapter = (mListView!!.getAdapter() as HeaderViewListAdapter).wrappedAdapter as DrawerListAdapter
        // readItems must be non-null. The adapter gets a new mutable copy rather than the caller's
        // list.
        adapter.setRead(readItems!!.toMutableList())
    }

    fun setOnDrawerListener(onDrawerListener: OnDrawerListener) {
        this.onDrawerListener = onDrawerListener
    }
}
