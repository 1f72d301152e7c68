/*
 * Shows two seek bars, one for channel text size and one for article text size, each starting from
 * the value stored in AppPreferences. Every progress change is turned back into a size through
 * TextSize, shown in the matching text view and written straight to preferences. There is no
 * separate save step, so the button only closes the dialog.
 */
package jp.talvolix.android.NewsReader.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.util.AppPreferences

class TextSizeDialog {

    private var mContext: Context? = null

    constructor(context: Context) {
        mContext = context
    }

    fun getDialog(): AlertDialog {
        return TextSizeDialogBuilder(mContext!!, R.style.AlertDialogStyle).create()
    }

    @SuppressLint("InflateParams")
    inner class TextSizeDialogBuilder internal constructor(context: Context, theme: Int) : AlertDialog.Builder(context, theme) {

        init {
            // The layout is inflated with no parent, which is why InflateParams is suppressed; it
            // is attached to the dialog through setView further down.
            val layout = View.inflate(mContext, R.layout.dialog_textsize, null) as LinearLayout
            val appPreferences = AppPreferences(context)

            val channelTextView = layout.findViewById<TextView>(R.id.dialog_textsize_index_textview)
            // textSize is reused for the article value below, so each bar reads it before it is
            // overwritten.
            var textSize = appPreferences.textSizeChannel
            channelTextView.text = textSize.toString()
            val channelSeekBar = layout.findViewById<SeekBar>(R.id.dialog_textsize_index_seekbar)
            // Progress is the size minus 10, so a stored 14 puts the bar at 4. The listener is
            // attached after this line, so this initial value is not written back.
            channelSeekBar.progress = TextSize.changeProgress(textSize)
            channelSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Takes seekBar.progress, which equals progress, and adds 10, so progress 6
                    // shows and saves size 16.
                    val changedSize = TextSize.changeSize(seekBar.progress)
                    channelTextView.text = changedSize.toString()
                    appPreferences.textSizeChannel = changedSize
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })

            val articleTextView = layout.findViewById<TextView>(R.id.dialog_textsize_article_textview)
            textSize = appPreferences.textSizeArticle
            articleTextView.text = textSize.toString()
            val articleSeekBar = layout.findViewById<SeekBar>(R.id.dialog_textsize_article_seekbar)
            articleSeekBar.progress = TextSize.changeProgress(textSize)
            articleSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Uses the same mapping as the channel bar but writes textSizeArticle instead.
                    val changedSize = TextSize.changeSize(seekBar.progress)
                    articleTextView.text = changedSize.toString()
                    appPreferences.textSizeArticle = changedSize
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })

            this.setTitle(context.getString(R.string.activity_setting_text_title))
            this.setView(layout)
            this.setPositiveButton(context.getString(R.string.activity_setting_dialog_button), null)
        }
    }
}
