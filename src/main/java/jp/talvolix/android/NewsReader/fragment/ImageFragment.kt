/*
 * A full-screen image viewer that pairs a ViewPager of large images with a single-row horizontal
 * RecyclerView of thumbnails, keeping the two on the same index. The host activity must implement
 * ImageFragmentCallbackProvider, and onAttach takes its callback from it. setUrls can run only
 * once the view exists: it fills both adapters, picks the start page, records image views with
 * both trackers and sets margins from measured bar sizes. selectedPosition and mImageOffset are
 * shared by the page listener, the thumbnail clicks and onConfigurationChanged, so the highlighted
 * thumbnail is scrolled to the same spot each time. A tap on an image toggles the system bars, and
 * a system UI listener fades the caption background and the close button to match.
 */
package jp.talvolix.android.NewsReader.fragment

import android.annotation.SuppressLint
import android.animation.AnimatorSet
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.viewpager.widget.ViewPager
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.adapter.ImageAdapter
import jp.talvolix.android.NewsReader.adapter.ImagePageAdapter
import jp.talvolix.android.NewsReader.tracker.CXHelper
import jp.talvolix.android.NewsReader.tracker.TrackingHelper
import jp.talvolix.android.NewsReader.util.AnimationUtil

/**
 * Registered as the ImagePageAdapter listener in setUrls, so taps on a full image arrive at
 * onClick.
 */
class ImageFragment : Fragment(), ImagePageAdapter.ImageViewListener {
    /**
     * onAttach hands this fragment to the host, the close button calls onClose, and indexStateScID
     * is passed to every CXHelper image-show call.
     */
    interface ImageFragmentCallback {
        fun onAttach(fragment: ImageFragment)

        fun onClose()

        fun indexStateScID(): String
    }

    interface ImageFragmentCallbackProvider {
        fun getImageFragmentCallback(): ImageFragmentCallback?
    }

    /**
     * Index of the shown page; onPageSelected and thumbnail clicks write it, and
     * onConfigurationChanged reads it to re-scroll the strip.
     */
    private var selectedPosition = 0
    /**
     * Set only by setUrls, which gives this list to the pager and to the thumbnail adapter, so one
     * index selects the same URL in each.
     */
    private var imageUrls: ArrayList<String>? = null

    // ステータスバーとナビゲーションバーのサイズ
    private var statusBarSize = 0
    /**
     * Measured together with statusBarSize only while statusBarSize is 0, so after the first
     * measurement both keep their values across rotations.
     */
    private var navigationBarSize = 0
    /**
     * Offset for scrollToPositionWithOffset so the selected thumbnail sits near the centre: half
     * the real width minus half a thumbnail and one padding, less the side padding in landscape.
     * For width 1080, thumbnail 200 and padding 10 it is 540 - 100 - 10 = 430.
     */
    private var mImageOffset = 0f

    // systemUiVisibilityを最後に変更した時刻
    private var hideTime: Long = 0

    private var captionView: TextView? = null
    private var captionBack: View? = null
    private var closeButton: ImageButton? = null
    /**
     * Thumbnail strip whose highlighted position follows the pager.
     */
    private var thumbnailPager: RecyclerView? = null

    /**
     * Set in onAttach; the close button and both tracking paths dereference it with !!.
     */
    private var mCallback: ImageFragmentCallback? = null

    // 画面サイズを取得
    private val displaySize: Point
        get() {
            val display = requireActivity().windowManager.defaultDisplay

            val size = Point()
            display.getSize(size)

            return size
        }

    // 画面サイズを取得(ナビゲーションと固定ステータスバーを含む)
    @get:SuppressLint("NewApi")
    private val realSize: Point
        get() {
            val display = requireActivity().windowManager.defaultDisplay

            val size = Point(0, 0)
            display.getRealSize(size)

            return size
        }

    // ビューでのアプリ表示サイズを取得(カットアウト分を除く)
    private val viewSize: Point
        get() {
            val root = requireActivity().findViewById<View>(android.R.id.content)
            var cutout = 0

            // Only API 28 and later report a display cutout; on older versions, or while
            // rootInsets is null because the view is not attached, cutout stays 0.
            if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
                val rootInsets = root.rootWindowInsets
                if (null != rootInsets) {
                    cutout = rootInsets.displayCutout?.safeInsetTop ?: 0
                }
            }

            val viewSize = Point()
            viewSize.x = root.width
            // Removing the top cutout from the height makes displaySize.y - viewSize.y in
            // setLayoutMargin count the cutout as part of statusBarSize.
            viewSize.y = root.height - cutout

            return viewSize
        }

    // 全画面表示(時差対応)
    private fun hideSystemUI() {
        // 前回の変更から一定時間以上経過していれば処理続行
        val nowTime = System.currentTimeMillis()
        val duration = nowTime - hideTime
        // Calls within config_longAnimTime of the last change are ignored. hideTime is updated
        // even then, so rapid repeated taps keep pushing the next allowed change further away.
        if (resources.getInteger(android.R.integer.config_longAnimTime) < duration) {
            val decorView = requireActivity().window.decorView
            val visibility = decorView.systemUiVisibility
            // A toggle: if navigation is already hidden, only the layout flags remain, so the bars
            // come back while content stays laid out behind them; otherwise the hide, fullscreen
            // and immersive flags are added.
            decorView.systemUiVisibility =
                if ((visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                             or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                             or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                 ) else (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE
                )
        }
        // systemUiVisibilityを呼び出した時刻を記録
        hideTime = System.currentTimeMillis()
    }

    // オフセット等初期化
     private fun setLayoutMargin() {
        val orientation = resources.configuration.orientation

        // ステータスバー情報が未設定なら設定
        if (statusBarSize == 0) {
            val realSize = realSize
            val displaySize = displaySize
            val viewSize = viewSize
            // real and disp are taken along the axis the navigation bar shortens: height in
            // portrait, width in landscape. For a portrait real height of 2340 and a display
            // height of 2214, navigationBarSize is 126.
            val real = if (orientation == Configuration.ORIENTATION_PORTRAIT) realSize.y else realSize.x
            val disp = if (orientation == Configuration.ORIENTATION_PORTRAIT) displaySize.y else displaySize.x
            // ナビゲーションとステータスバーのサイズを設定
            navigationBarSize = real - disp
            statusBarSize = displaySize.y - viewSize.y
        }
        // Recomputed on each call because realSize.x changes with rotation; realSize.x / 2 is an
        // integer division done before the float dimensions are subtracted.
        mImageOffset = realSize.x / 2 - resources.getDimension(R.dimen.fragment_image_row_image_width) / 2 - resources.getDimension(
            R.dimen.fragment_image_row_image_padding
        )
        // These casts require the strip's parent to be a LinearLayout and the close button's and
        // caption's parents to be FrameLayouts; any other parent throws ClassCastException.
        val layoutThumbnail = thumbnailPager!!.layoutParams as LinearLayout.LayoutParams
        val layoutCloseButton = closeButton!!.layoutParams as FrameLayout.LayoutParams
        val layoutCaption = captionView!!.layoutParams as FrameLayout.LayoutParams
        // キャプションのマージン設定
        layoutCaption.leftMargin = resources.getDimensionPixelSize(R.dimen.caption_margin)
        layoutCaption.rightMargin = resources.getDimensionPixelSize(R.dimen.caption_margin)
        // 閉じるボタンのマージン設定
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutCloseButton.topMargin =
                statusBarSize + resources.getDimensionPixelSize(R.dimen.image_close_button_margin)
            layoutCloseButton.rightMargin =
                resources.getDimensionPixelSize(R.dimen.image_close_button_margin)
            layoutThumbnail.bottomMargin = navigationBarSize
            thumbnailPager!!.setPadding(0, 0, 0, 0)
        } else {
            layoutCloseButton.topMargin =
                statusBarSize + resources.getDimensionPixelSize(R.dimen.image_close_button_margin)
            layoutCloseButton.rightMargin =
                navigationBarSize + resources.getDimensionPixelSize(R.dimen.image_close_button_margin)
            layoutThumbnail.bottomMargin = 0
            val padding = resources.getDimensionPixelSize(R.dimen.thumbnail_padding)
            thumbnailPager!!.setPadding(padding, 0, padding, 0)
            mImageOffset -= padding.toFloat()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The check runs before mCallback is assigned; a null callback from the provider makes the
        // !! below throw NullPointerException.
        if (activity !is ImageFragmentCallbackProvider) {
            throw ClassCastException(
                requireActivity().localClassName + " must implements " + ImageFragmentCallbackProvider::class.java.simpleName
            )
        }
        val provider = activity as ImageFragmentCallbackProvider
        mCallback = provider.getImageFragmentCallback()
        mCallback!!.onAttach(this)
    }

    /**
     * Each tap on a full image goes through hideSystemUI, which may ignore it if it comes too soon
     * after the last bar change.
     */
    override fun onClick(view: View?) {
        hideSystemUI()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Margins are only redone once setUrls has measured the bars; while statusBarSize is still
        // 0 the views are left as inflated.
        if (statusBarSize != 0) {
            setLayoutMargin()
        }
        // サムネールの選択位置を復元
        Handler(Looper.getMainLooper()).postDelayed({
            // The 100 ms delay lets the strip lay out in the new orientation before it scrolls
            // back to selectedPosition with the recomputed offset.
            val layoutManager = thumbnailPager!!.layoutManager as StaggeredGridLayoutManager?
            layoutManager?.scrollToPositionWithOffset(selectedPosition, mImageOffset.toInt())
        }, 100)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val v = inflater.inflate(R.layout.fragment_image, container, false)
        // An empty click listener makes the root clickable, so taps on blank areas are consumed
        // and do not reach views under the fragment.
        v.setOnClickListener { view: View? -> }
        captionView = v.findViewById(R.id.caption)
        captionBack = v.findViewById(R.id.caption_back)
        closeButton = v.findViewById(R.id.fragment_image_close)
        closeButton!!.setOnClickListener { mCallback!!.onClose() }

        // サムネールRecycleViewの初期化
        thumbnailPager = v.findViewById(R.id.fragment_image_recycler_view)
        thumbnailPager!!.setHasFixedSize(true)
        // レイアウトマネージャー
        val layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL)
        // One span, horizontal: a single scrolling row of thumbnails.
        thumbnailPager!!.layoutManager = layoutManager

        // アダプター設定
        val adapter = ImageAdapter(this, ArrayList())
        // The adapter starts with an empty list; setUrls gives it the URLs later.
        adapter.setOnItemClickListener(object : ImageAdapter.OnItemClickListener {
            override fun onItemClick(adapter: ImageAdapter?, position: Int, imageURL: String) {
                selectedPosition = position
                val pager = requireView().findViewById<ViewPager>(R.id.fragment_image_pager)
                // Changing currentItem also fires the page listener added in setUrls, which
                // repeats the scroll and highlight and records a tracking view.
                pager.currentItem = position

                // 位置の取得とスクロール
                layoutManager.scrollToPositionWithOffset(position, mImageOffset.toInt())
                adapter?.setPosition(position)
                adapter?.notifyDataSetChanged()
            }
        })
        thumbnailPager!!.adapter = adapter

        v.findViewById<View>(R.id.fragment_image_error).visibility = View.GONE
        // システムUIの変化時のリスナーを設定/UIを表示させる場合のハンドル
        requireActivity().findViewById<View>(android.R.id.content)
            .setOnSystemUiVisibilityChangeListener(
                View.OnSystemUiVisibilityChangeListener { visibility: Int ->

                    hideTime = System.currentTimeMillis()
                    val animation = AnimatorSet()
                    // Only the exact value SYSTEM_UI_FLAG_VISIBLE counts as bars shown; any other
                    // flags fade the controls out and disable the close button so it cannot be
                    // tapped while invisible. hideTime is reset above on every change, so
                    // hideSystemUI also waits after the bars move on their own.
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        closeButton!!.isEnabled = true

                        // Each fade starts from the view's current alpha, so an interrupted fade
                        // continues from where it stopped.
                        val captionAnimator =
                            AnimationUtil.createAnimator(
                                captionBack!!,
                                "alpha",
                                captionBack!!.alpha,
                                1.0f
                            )
                        val buttonAnimator = AnimationUtil.createAnimator(
                            closeButton!!,
                            "alpha",
                            closeButton!!.alpha,
                            1.0f
                        )
                        animation.setDuration(
                            resources.getInteger(
                                android.R.integer.config_longAnimTime
                            ).toLong()
                        )
                        animation.playTogether(captionAnimator, buttonAnimator)
                        animation.start()
                    } else {
                        closeButton!!.isEnabled = false

                        val captionAnimator = AnimationUtil.createAnimator(
                            captionBack!!,
                            "alpha",
                            captionBack!!.alpha,
                            0.0f
                        )
                        val buttonAnimator = AnimationUtil.createAnimator(
                            closeButton!!,
                            "alpha",
                            closeButton!!.alpha,
                            0.0f
                        )
                        animation.setDuration(
                            resources.getInteger(
                                android.R.integer.config_longAnimTime
                            ).toLong()
                        )
                        animation.playTogether(captionAnimator, buttonAnimator)
                        animation.start()
                    }
                })

        return v
    }

    /**
     * The listener set in onCreateView sits on the activity's content view and uses this view, so
     * it goes with it.
     */
    override fun onDestroyView() {
        requireActivity().findViewById<View>(android.R.id.content)
            .setOnSystemUiVisibilityChangeListener(null)
        super.onDestroyView()
    }

    /**
     * channel goes to both trackers, captions maps an image URL to its caption, and url picks the
     * start image. It must run after onCreateView because of requireView, and after onAttach
     * because mCallback is used; a null urls throws at imageUrls!!.
     */
    fun setUrls(channel: String, urls: ArrayList<String>?, captions: HashMap<String, String>?, url: String) {
        var position = 0
        imageUrls = urls

        val tracker = TrackingHelper(requireActivity())
        val cxHelper = CXHelper(activity)

        val viewPager = requireView().findViewById<ViewPager>(R.id.fragment_image_pager)
        val imagePageAdapter = ImagePageAdapter(requireActivity())
        imagePageAdapter.setListener(this)
        imagePageAdapter.setUrls(imageUrls!!)
        viewPager.adapter = imagePageAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Each page change records a view with both trackers, scrolls and highlights the
            // matching thumbnail and shows that image's caption.
            override fun onPageSelected(position: Int) {
                try {
                    selectedPosition = position
                    val url = imageUrls!![position]
                    cxHelper.trackShowImage(url, channel, mCallback!!.indexStateScID())
                    tracker.trackShowImage(url, channel)
                    val caption = captions?.get(url)

                    // 位置の取得とスクロール
                    val layoutManager =
                        thumbnailPager!!.layoutManager as StaggeredGridLayoutManager
                    layoutManager.scrollToPositionWithOffset(position, mImageOffset.toInt())
                    val adapter = thumbnailPager!!.adapter as ImageAdapter
                    adapter.setPosition(position)
                    adapter.notifyDataSetChanged()
                    thumbnailPager!!.invalidate()
                    // An empty caption hides the caption background the same way a missing one
                    // does.
                    if (null != caption && 0 < caption.length) {
                        captionView!!.text = caption
                        captionBack!!.visibility = View.VISIBLE
                    } else {
                        captionBack!!.visibility = View.GONE
                    }
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // URLからインデックスを取得
        for (u in imageUrls!!) {
            // Linear search by equality: for [a, b, c] with url b, position ends at 1. If url is
            // absent, position ends at the list size.
            if (u == url) {
                break
            }
            position++
        }
        viewPager.currentItem = position

        // 先頭画像の場合はここで表示を計測
        if (position == 0) {
            tracker.trackShowImage(url, channel)
            cxHelper.trackShowImage(url, channel, mCallback!!.indexStateScID())
        }

        val adapter = thumbnailPager!!.adapter as ImageAdapter
        // The strip gets the same list as the pager, so thumbnail indices match page indices.
        adapter.setUrls(imageUrls!!)

        // 表示のリセット
        requireView().findViewById<View>(R.id.fragment_image_error).visibility = View.GONE

        // 初期化
        setLayoutMargin()

        // systemUIの背後までレイアウトを広げる
        val decorView = requireActivity().window.decorView
        // Layout flags only: content extends behind bars that stay visible until the first tap
        // adds the hide flags.
        decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // サムネールの位置とキャプションの更新は少し待つ
        val position2 = position
        // position is copied into the val position2 for the closure. The 100 ms delay lets the new
        // adapter data lay out before the strip scrolls to the start image and its caption is set.
        Handler(Looper.getMainLooper()).postDelayed(
            Runnable {

                // 位置の取得とスクロール
                val layoutManager =
                    thumbnailPager!!.layoutManager as StaggeredGridLayoutManager?
                layoutManager?.scrollToPositionWithOffset(position2, mImageOffset.toInt())
                adapter.setPosition(position2)
                adapter.notifyDataSetChanged()
                thumbnailPager!!.invalidate()
                val caption = captions?.get(url)
                if (null != caption && 0 < caption.length) {
                    captionView!!.text = caption
                    captionBack!!.visibility = View.VISIBLE
                } else {
                    captionBack!!.visibility = View.GONE
                }
            },
            100
        )
    }
}
