/*
 * Lists the OPML channels as a drag-sortable list and saves each new order. Channels that are not
 * reorderable are kept out of the list in mFixedChannels, and they are always written first when
 * the order is saved. Each drop moves the item in the shared channels list and swaps the adapter's
 * items. It then saves the order through AppPreferences and detaches and reattaches the fragment.
 * That rebuilds the view through onCreateView and onActivityCreated, while onDestroyView drops the
 * cached header in between.
 */
package jp.talvolix.android.NewsReader.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.ListFragment
import com.mobeta.android.dslv.DragSortController
import com.mobeta.android.dslv.DragSortListView
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.adapter.ChannelSortAdapter
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.opml.OpmlUtil
import jp.talvolix.android.NewsReader.util.AppPreferences

/**
 * インポートされた配信元のリストを編集するための画面。
 * リスト内の項目はドラッグ＆ドロップで入れ替えができる。
 *
 */
class ChannelSortFragment : ListFragment() {
    // 編集対象外のチャンネル
    private val mFixedChannels = ArrayList<Channel>()

    // リストのヘッダ行。キャッシュ。
    private var mHeader: View? = null

    /**
     * [.mHeader] を返す。
     * 未作成なら作成して返す。
     */
    private fun getHeader(): View? {
        // Inflated once per list view and then reused, so every call returns the same View
        // instance until onDestroyView drops it.
        if (mHeader == null) {
            // Inflated with no parent, so addHeaderView in onCreateView supplies its layout
            // parameters.
            mHeader = View.inflate(activity, R.layout.fragment_channel_sort_header, null)
        }
        return mHeader
    }

    /**
     * 現在の並び順を保存する。
     *
     * @param channels 編集対象のチャンネル
     */
    private fun saveOrder(channels: ArrayList<Channel>) {
        // Example: fixed [F] and channels [B, C, A] give [F.id, B.id, C.id, A.id]. Fixed channels
        // lead even if the OPML placed them elsewhere.
        val order = ArrayList<Int>()
        // 順序は保ったまま編集対象外のチャンネルを追加
        for (channel in mFixedChannels) {
            order.add(channel.id)
        }
        // OPML 内のチャンネルの順序を保存
        for (channel in channels) {
            order.add(channel.id)
        }
        // 保存
        val pref = AppPreferences(requireActivity())
        pref.setChannelOrder(order)
    }

    /**
     * Opml をロードし、リストに表示する。
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs again whenever the view is recreated (as the drop's detach and attach ask), so
        // the fixed channels are collected afresh.
        mFixedChannels.clear()
        val context: Context = requireActivity()
        // Opml のチャンネルを読み出し、編集対象と非編集対象に振り分ける
        val opmlUtil = OpmlUtil(context)
        // With no channels, the list shows only the header, and no order is saved until a drop
        // happens.
        val channels = opmlUtil.channels ?: ArrayList()
        val iterator = channels.iterator()
        while (iterator.hasNext()) {
            val channel: Channel = iterator.next()
            if (!channel.reorderable) {
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // list is being walked. The channels left behind are the ones the adapter and the
                // drop listener share.
                iterator.remove()
                mFixedChannels.add(channel)
            }
        }

        // リストアダプタを設定
        val adapter = ChannelSortAdapter(requireActivity(), channels)

        // ドロップ時の並び替え処理を設定
        val lv = listView as DragSortListView

        /*
        * 要素のドラッグ・ドロップの移動を処理する。
        */lv.setDropListener { from: Int, to: Int ->
            if (from != to) {
                // 要素を移動
                val item: Channel = channels[from]
                // Example: [A, B, C] with from=0 and to=2 becomes [B, C] and then [B, C, A].
                channels.removeAt(from)
                channels.add(to, item)

                // アダプタの要素を差し替え
                adapter.items = ArrayList(channels)

                // 順序を保存
                saveOrder(channels)

                // Fragment を再アタッチして表示を更新
                val fragmentManager =
                    requireActivity().supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Disabling reordering keeps the detach and attach as two real steps, so the
                    // transaction cannot merge them into nothing.
                    transaction.setReorderingAllowed(false)
                }
                transaction.detach(this@ChannelSortFragment)
                    .attach(this@ChannelSortFragment)
                    .commit()
            }
            // Runs even when from equals to, so a row dropped back in place is still redrawn.
            adapter.notifyDataSetChanged()
        }
        listAdapter = adapter
    }

    /**
     * 画面を構築し、リストを編集可能状態にする。
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = View.inflate(context, R.layout.fragment_channel_sort, null)
        val lv = v as DragSortListView

        // ドラッグ操作を可能に
        val dslc = DragSortController(lv, 0, DragSortController.ON_DOWN, DragSortController.FLING_REMOVE, 0, 0)
        dslc.setDragHandleId(R.id.fragment_channel_sort_row_knob)
        dslc.setRemoveEnabled(false)
        dslc.setSortEnabled(true)
        dslc.setDragInitMode(DragSortController.ON_DOWN)
        dslc.setRemoveMode(DragSortController.FLING_REMOVE)
        val context = requireContext()
        dslc.setBackgroundColor(
            ContextCompat.getColor(context, R.color.drawer_selected_back)
        )

        // 並び順を編集可能なリストとして構成
        lv.setFloatViewManager(dslc)
        // The controller is both the float view manager and the touch listener, since it must see
        // the touches and also draw the floating row.
        lv.setOnTouchListener(dslc)
        lv.setDragEnabled(true)
        lv.dividerHeight = 0
        // Added here, before onActivityCreated sets the adapter, because older ListView versions
        // reject headers added after an adapter.
        lv.addHeaderView(getHeader())
        return lv
    }

    /**
     * The header still belongs to the list being destroyed, so the next view inflates its own.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mHeader = null
    }
}
