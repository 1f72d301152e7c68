/*
 * Image button that toggles between two modes, NEW_ARRIVALS and RANK, whose values also index
 * mResources to pick the drawable shown. Each click flips the mode, tells the TaskListener the new
 * mode, then swaps the image. setIndexContext sets the mode from an IndexContext without notifying
 * the listener. The view starts in RANK.
 */
package jp.talvolix.android.NewsReader.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.state.IndexContext
import jp.talvolix.android.NewsReader.state.IndexDate

class SwitchImageView : AppCompatImageView {
    /**
     * Order must match the companion constants: index 0 is the NEW_ARRIVALS image, index 1 the
     * RANK image.
     */
    private val mResources = intArrayOf(
        R.drawable.switch_image_view_new_arrivals,
        R.drawable.switch_image_view_ranking
    )
    private var taskListener: TaskListener? = null

    private var mState = RANK

    constructor(context: Context) : super(context) {
        initSwitchImageView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initSwitchImageView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initSwitchImageView()
    }

    private fun initSwitchImageView() {
        setImageResource(mResources[RANK])
        // Routes every click to dispatchSwitchClick, with this view as its target.
        setOnClickListener(OnClickListener { v: View -> dispatchSwitchClick(this, v) })
    }

    fun setIndexContext(indexContext: IndexContext) {
        // An IndexDate state maps to NEW_ARRIVALS and any other state to RANK. The listener is not
        // called here.
        mState = if (indexContext.getState() is IndexDate) NEW_ARRIVALS else RANK
        setImageResource(mResources[mState])
    }

    fun setTaskListener(taskListener: TaskListener) {
        this.taskListener = taskListener
    }

    interface TaskListener {
        fun onMode(mode: Int)
    }

    companion object {
        const val NEW_ARRIVALS: Int = 0
        const val RANK: Int = 1

        @JvmStatic
        fun dispatchSwitchClick(switchImageView: SwitchImageView, v: View) {
            // Flips the mode before notifying, so the listener gets the new value, e.g. RANK (1)
            // becomes NEW_ARRIVALS (0). The image changes only after the listener returns.
            switchImageView.mState =
                if (switchImageView.mState == NEW_ARRIVALS) RANK else NEW_ARRIVALS
            if (switchImageView.taskListener != null) {
                switchImageView.taskListener!!.onMode(switchImageView.mState)
            }
            switchImageView.setImageResource(switchImageView.mResources[switchImageView.mState])
        }
    }
}
