/*
 * Runs an update through UpdateTask and shows it as a progress bar with a cancel button, plus an
 * error panel that restarts the update when tapped. startUpdate resets the shared state, starts a
 * background thread that steps the bar toward mMaxProgress, and executes the task with
 * MultiTaskListener. The listener raises mMaxProgress as tasks finish and records flags and
 * results. Three main-looper handlers carry these to the UI: one sets the bar, one reports the end
 * through endUpdate, and one shows the error panel once per run. The host activity must implement
 * UpdateFragmentCallbackProvider, and isUpdate keeps runs from overlapping.
 */
package jp.talvolix.android.NewsReader.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import jp.talvolix.android.NewsReader.ApplicationBase
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.background.UpdateTask
import jp.talvolix.android.NewsReader.background.UpdateTask.TaskListener
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.util.AppPreferences
import jp.talvolix.android.NewsReader.util.FileUtil

class UpdateFragment : Fragment(), View.OnClickListener {

    private var mImageButton: ImageButton? = null
    private var mProgressBar: ProgressBar? = null

    private var mTextViewFlipper: ViewFlipper? = null
    private var mMessageViewFlipper: ViewFlipper? = null
    private var mNormalLayout: LinearLayout? = null
    /**
     * Volatile because the progress thread reads it in its loop and clears it, while the main
     * thread sets it in startUpdate and clears it in the error handler.
     */
    @Volatile
    var isUpdate = false
        private set
    /**
     * UpdateTask polls this through onCancel; once it is set, the bar shows at least 90 and
     * endUpdate receives false for the tutorial flag.
     */
    private var mIsCancel = false
    /**
     * Target percentage from 0 to 100 that the progress thread counts up to; the listener writes
     * it.
     */
    private var mMaxProgress = 0
    private var mInAnimation: Animation? = null
    private var mOutAnimation: Animation? = null
    private var mUpdateTextView: TextView? = null
    private var mIsError = false
    private var mChangeOpml = false
    private var mWebView: WebView? = null
    private val mAddChannels = ArrayList<String>()
    /**
     * Makes mErrorHandler act only on the first error message of a run.
     */
    private var mIsErrorDisp = false
    private var shouldShowTutorial = false
    /**
     * Blocks whatever thread calls it; it is used by the progress thread and by onError.
     */
    private fun waitTime(time: Long) {
        try {
            Thread.sleep(time)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    interface UpdateFragmentCallbackProvider {
        fun getUpdateFragmentCallback(): UpdateFragmentCallback
    }

    interface UpdateFragmentCallback {

        fun onAttach(fragment: UpdateFragment)

        fun updateDrawerTime()

        fun endUpdate(changeOpml: Boolean, showTutorial: Boolean, changeChannels: ArrayList<String>)
    }

    private var mCallback: UpdateFragmentCallback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (activity !is UpdateFragmentCallbackProvider) {
            throw ClassCastException(requireActivity().localClassName + " must implements " + UpdateFragmentCallbackProvider::class.java.simpleName)
        }
        val callbackProvider = activity as UpdateFragmentCallbackProvider
        mCallback = callbackProvider.getUpdateFragmentCallback()
        mCallback!!.onAttach(this)
    }

    /**
     * While an error is shown, the same tap ends the update at once through endUpdate with no
     * tutorial; otherwise it marks the run cancelled, dims the button, moves the bar to 90 and
     * slides the text flipper on. Further taps after a cancel do nothing.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.fragment_update_cancel) {
            if (!mIsCancel) {
                if (mIsError) {
                    mCallback!!.endUpdate(
                        mChangeOpml,
                        false,
                        mAddChannels
                    )
                } else {
                    mIsCancel = true
                    mImageButton!!.alpha = 0.5f
                    mProgressBar!!.progress = 90
                    mTextViewFlipper!!.inAnimation = mInAnimation
                    mTextViewFlipper!!.outAnimation = mOutAnimation
                    mTextViewFlipper!!.showNext()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_update, container, false)
        mProgressBar = v.findViewById(R.id.fragment_update_progress)
        // A max of 100 matches the percentage scale of mMaxProgress.
        mProgressBar!!.max = 100
        mProgressBar!!.progress = 0
        mUpdateTextView = v.findViewById(R.id.fragment_update_message_text)
        mImageButton = v.findViewById(R.id.fragment_update_cancel)
        mImageButton!!.setOnClickListener(this)
        mTextViewFlipper =
            v.findViewById(R.id.fragment_update_text_flipper)
        mMessageViewFlipper =
            v.findViewById(R.id.fragment_update_message_flipper)
        mNormalLayout =
            v.findViewById(R.id.fragment_update_normal_layout)
        // Tapping the error panel runs startUpdate again, which resets the flags and swaps the
        // normal layout back in.
        v.findViewById<View>(R.id.fragment_update_error_layout).setOnClickListener(
            View.OnClickListener { view -> onErrorLayoutClick(this, view) }
        )
        mInAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_in_bottom)
        mOutAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_out_top)
        return v
    }

    private val mProgressHandler: Handler
    private val mEndHandler: Handler
    private val mProgressRunnable: Runnable
    private val mErrorHandler: Handler
    private val mMultiTaskListener: TaskListener

    @SuppressLint("SetJavaScriptEnabled")
    fun startUpdate() {
        // Returns silently when detached, when a run is already active, or before onCreateView has
        // set up the views.
        if (activity == null) return
        if (isUpdate) return
        if (mUpdateTextView == null) return
        mProgressBar!!.progress = 0
        mProgressBar!!.visibility = View.VISIBLE
        mMaxProgress = 0
        mChangeOpml = false
        isUpdate = true
        mIsCancel = false
        mIsError = false
        mIsErrorDisp = false
        mAddChannels.clear()
        mTextViewFlipper!!.displayedChild =
            mTextViewFlipper!!.indexOfChild(mUpdateTextView)
        mMessageViewFlipper!!.displayedChild =
            mMessageViewFlipper!!.indexOfChild(mNormalLayout)
        mUpdateTextView!!.text = getString(R.string.fragment_channel_update)
        mImageButton!!.alpha = 1.0f
        // Started before the task so the bar can begin moving; the thread ends when the bar
        // reaches 100 or isUpdate is cleared.
        Thread(mProgressRunnable).start()
        // A new WebView with JavaScript enabled loads the bundled directbase.html; onFinish stops
        // and destroys it.
        mWebView = WebView(requireActivity())
        mWebView!!.webViewClient = WebViewClient()
        mWebView!!.settings.javaScriptEnabled = true
        mWebView!!.loadDataWithBaseURL(
            "http://www.publisher.example",
            FileUtil.getAssets(requireActivity(), "directbase.html"),
            "text/html",
            "utf-8",
            null
        )
        UpdateTask(requireActivity()).setTaskListener(mMultiTaskListener).execute()
    }

    /**
     * UpdateTask calls these methods; they only change fields, and all view work is handed to the
     * main-looper handlers.
     */
    private inner class MultiTaskListener : TaskListener {
        private var endTaskNum = 0
        private var taskNum = 0
        override fun onCancel(): Boolean {
            return mIsCancel
        }

        override fun onStart(list: ArrayList<Channel>?) {
            mMaxProgress = 0
        }

        override fun onStartTask(size: Int) {
            endTaskNum = 0
            // The extra slot keeps the target below 100 after size calls to onProgress: with size
            // 3, taskNum is 4, so the calls give 25, 50 and 75, and onFinish then sets 100.
            taskNum = size + 1
        }

        override fun onProgress() {
            mMaxProgress = ++endTaskNum * 100 / taskNum
        }

        override fun onError() {
            mIsError = true
            // Pauses the calling thread for one second before the error panel is requested.
            waitTime(1000)
            AppPreferences(requireContext()).updateTime = 0
            mErrorHandler.sendEmptyMessage(0)
        }

        override fun onFinish(changeOpml: Boolean, showTutorial:Boolean, channels: ArrayList<String>) {
            shouldShowTutorial = showTutorial
            mChangeOpml = changeOpml
            mAddChannels.addAll(channels)
            mMaxProgress = 100
            // The drawer time is refreshed only for a run that neither failed nor was cancelled.
            if (!mIsError && !mIsCancel) mCallback!!.updateDrawerTime()
            if (mWebView != null) {
                mWebView!!.stopLoading()
                mWebView!!.destroy()
            }
            mWebView = null
            // Passing the end through mEndHandler keeps endUpdate on the main thread; that handler
            // skips endUpdate when an error occurred, leaving the error panel up.
            mEndHandler.sendMessage(Message())
        }
    }

    /**
     * All handlers use the main looper, so their handleMessage code runs on the UI thread
     * whichever thread sends to them.
     */
    init {
        mProgressHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // After a cancel the bar never shows less than 90; for example, a message with
                // arg1 42 sets the bar to 90.
                mProgressBar!!.progress = if (!mIsCancel || msg.arg1 >= 90) msg.arg1 else 90
            }
        }
        mEndHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (!mIsError) mCallback!!.endUpdate(
                    mChangeOpml,
                    if (mIsCancel) false else shouldShowTutorial,
                    mAddChannels
                )
            }
        }

        mProgressRunnable = Runnable {
            // Each pass waits 20 ms and advances the bar by one while it has not passed
            // mMaxProgress, so going from 0 to 100 takes at least about two seconds; when the bar
            // is ahead of the target, it waits another 50 ms.
            while (isUpdate && mProgressBar!!.progress < 100) {
                waitTime(20)
                if (mProgressBar!!.progress <= mMaxProgress) {
                    val message = Message()
                    message.arg1 = mProgressBar!!.progress + 1
                    mProgressHandler.sendMessage(message)
                } else {
                    waitTime(50)
                }
            }
            // Clearing isUpdate when the loop ends lets the next startUpdate proceed; the end of
            // the task is reported separately through mEndHandler.
            isUpdate = false
        }

        mErrorHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (mIsErrorDisp) return
                mIsErrorDisp = true
                // Clearing isUpdate here also stops the progress thread's loop.
                isUpdate = false
                // No reload follows a failed update, so the lists waiting for one are released.
                ApplicationBase.notifyFinishUpdate()
                mMessageViewFlipper!!.inAnimation = mInAnimation
                mMessageViewFlipper!!.outAnimation = mOutAnimation
                // Swaps the message area from the normal layout to the error panel; startUpdate
                // switches it back.
                mMessageViewFlipper!!.showNext()
            }
        }
        mMultiTaskListener = MultiTaskListener()
    }


    companion object {
        private fun onErrorLayoutClick(fragment:UpdateFragment, v:View){
            fragment.startUpdate()
        }
    }
}
