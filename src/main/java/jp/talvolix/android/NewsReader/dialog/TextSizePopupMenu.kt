/*
 * Shows a popup holding a SeekBar and a label for picking a text size. Each bar change is turned
 * into a size with TextSize.changeSize, shown in the label, passed to the optional
 * OnSeekChangeListener and written to the AppPreferences property chosen by the mode. Callers
 * chain setSaveSize and setSeekBarListener and then call show, so the stored size is loaded into
 * the bar before the user sees it. Closing the popup, including by a touch outside it, reaches the
 * listener through onDismiss.
 */
package jp.talvolix.android.NewsReader.dialog

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.util.AppPreferences

/**
 * テキストサイズ変更用のSeekBarが表示されるポップアップメニューを表示する
 */
class TextSizePopupMenu(mActivity: Activity) {

    private val mChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(
            seekBar: SeekBar,
            progress: Int,
            fromUser: Boolean
        ) {
            // Reads the bar's current position rather than the progress argument. This callback
            // also runs for changes the user did not make, which is why setSaveSize detaches it
            // while it sets the position.
            val size = TextSize.changeSize(seekBar.progress)
            mSizeTextView.text = size.toString()
            mSeekChangeListener?.onSeekChange(size)
            // Only the two known modes write a preference; any other mode still updates the label
            // and notifies the listener.
            when (mMode) {
                PREFERENCES_SAVE_NEWS -> mAppPreferences.textSizeArticle = size
                PREFERENCES_SAVE_CHANNEL -> mAppPreferences.textSizeChannel = size
                else -> {
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            // リスナーとしていらないが必須なので定義する
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // リスナーとしていらないが必須なので定義する
        }
    }

    private val mSeekBar: SeekBar
    private val mSizeTextView: TextView
    private val mPopupWindow: PopupWindow
    private val mAppPreferences = AppPreferences(mActivity)

    private var mVerticalOffset = 0
    /**
     * Starts at 0, which equals PREFERENCES_SAVE_NEWS, so changes made before setSaveSize is
     * called go to the article size.
     */
    private var mMode: Int = 0 // 何に対するテキストサイズの変更か
    private var mSeekChangeListener: OnSeekChangeListener? = null

    init {

        // ポップアップを作成する
        val linearLayout = View.inflate(mActivity, R.layout.popup_window_textsize, null) as LinearLayout
        mSeekBar = linearLayout.findViewById(R.id.popup_window_textsize_seekbar)
        mSeekBar.setOnSeekBarChangeListener(mChangeListener)
        mSizeTextView = linearLayout.findViewById(R.id.popup_window_textsize_textview)

        // ポップアップを作成する
        mPopupWindow = PopupWindow(mActivity).apply {
            isOutsideTouchable = true // ポップアップ外タッチ時にdismiss
            height = LinearLayout.LayoutParams.WRAP_CONTENT
            width = LinearLayout.LayoutParams.WRAP_CONTENT
            contentView = linearLayout
            setBackgroundDrawable(ContextCompat.getDrawable(mActivity, R.drawable.menu_dropdown_panel))
            // Runs whenever the popup closes, whether through dismiss or an outside touch.
            setOnDismissListener {
                mSeekChangeListener?.onDismiss()
            }
        }

        // 表示位置に必要な情報を取得
        val rect = Rect()
        mActivity.window.decorView.getWindowVisibleDisplayFrame(rect)
        val margin = mActivity.resources.getDimension(R.dimen.text_size_popup_menu_margin)
        // Computed once at construction as the top of the window's visible frame minus the margin
        // dimension. For example, a top of 63 px and a margin of 16 px give 47 px, the y offset
        // that show uses.
        mVerticalOffset = rect.top - margin.toInt()
    }

    /**
     * PopupWindowを閉じる
     */
    fun dismiss() {
        mPopupWindow.dismiss()
    }

    /**
     * テキストサイズ変更が発生した時に何を保存するか
     */
    fun setSaveSize(mode: Int): TextSizePopupMenu {
        mMode = mode

        var changeProgress = 0
        // Fallback for an unknown mode: the label shows 12 while the bar stays at progress 0, and
        // no preference is read.
        var size = 12

        // Detached so that setting the progress below does not run onProgressChanged, which would
        // write the size just read back to the preferences and call onSeekChange.
        mSeekBar.setOnSeekBarChangeListener(null)

        when (mMode) {
            PREFERENCES_SAVE_NEWS -> {
                size = mAppPreferences.textSizeArticle
                changeProgress = TextSize.changeProgress(size)
            }
            PREFERENCES_SAVE_CHANNEL -> {
                size = mAppPreferences.textSizeChannel
                changeProgress = TextSize.changeProgress(size)
            }
            else -> {

            }
        }
        mSizeTextView.text = size.toString()
        mSeekBar.progress = changeProgress
        mSeekBar.setOnSeekBarChangeListener(mChangeListener)

        // Returns this so the setters can be chained before show.
        return this
    }

    /**
     * SeekBarが変更された時のコールバックリスナー
     */
    fun setSeekBarListener(listener: OnSeekChangeListener?): TextSizePopupMenu {
        mSeekChangeListener = listener
        return this
    }

    /**
     * 開く
     */
    fun show(view: View) {
        // Anchored to the top end corner of the window that contains view, with no horizontal
        // offset.
        mPopupWindow.showAtLocation(view, Gravity.TOP or Gravity.END, 0, mVerticalOffset)
    }

    /**
     * onSeekChange gets each new size as the bar moves; onDismiss runs once the popup has closed.
     */
    interface OnSeekChangeListener {
        /**
         * 引数にはシークバーが変更された時のテキストサイズが入る
         *
         * @param size
         */
        fun onSeekChange(size: Int)

        fun onDismiss()
    }

    companion object {
        /**
         * 各種テキストサイズ保存先
         */
        /** 記事一覧  */
        const val PREFERENCES_SAVE_NEWS = 0
        /** チャンネル一覧  */
        const val PREFERENCES_SAVE_CHANNEL = 1
    }

}
