/*
 * Supplies ViewPager pages that each show one URL's image in a zoomable PhotoView, loaded with
 * Glide under a custom User-Agent header. Each page first tries a large-image URL and falls back
 * to the original URL if that load fails. Taps on a page go to the listener set with setListener.
 * Pages are plain views that are added to the container when created and removed when destroyed.
 */
package jp.talvolix.android.NewsReader.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.util.AppUtil
import java.util.regex.Pattern
import uk.co.senab.photoview.PhotoView

class ImagePageAdapter(private val mContext: Context) : PagerAdapter() {
    private var listener: ImageViewListener? = null
    private var urls: ArrayList<String> = ArrayList<String>()

    interface ImageViewListener {
        fun onClick(view: View?)
    }

    fun add(url: String) {
        urls.add(url)
    }

    fun setListener(listener: ImageViewListener?) {
        this.listener = listener
    }

    /**
     * Replaces the list used by getCount and instantiateItem. The pager sees the new count only
     * after notifyDataSetChanged.
     */
    fun setUrls(urls: ArrayList<String>) {
        this.urls = urls
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // PagerAdapter
    /////////////////////////////////////////////////////////////////////////////////////

    override fun destroyItem(viewGroup: ViewGroup, position: Int, obj: Any) {
        viewGroup.removeView(obj as View)
    }

    override fun getCount(): Int {
        return urls.size
    }

    override fun instantiateItem(viewGroup: ViewGroup, position: Int): Any {
        val layout: FrameLayout = View.inflate(mContext, R.layout.fragment_image_pager_row, null) as FrameLayout
        val imageView = layout.findViewById<PhotoView>(R.id.fragment_image_pager_row_image)
        imageView.setOnViewTapListener { view, _, _ ->
            if (this@ImagePageAdapter.listener != null) {
                this@ImagePageAdapter.listener!!.onClick(view)
            }
        }
        val url = this.urls[position]
        // URLs ending in "_ex." plus letters, in any case, are used as they are. For example,
        // "a_ex.JPG" matches, while "a.jpg" is passed to AppUtil.getLargeImage.
        val largeImagePattern = Pattern.compile("(.+?)_ex" + Pattern.quote(".") + "[a-z]+$", Pattern.CASE_INSENSITIVE)
        val largeUrl = if (largeImagePattern.matcher(url).find()) url else AppUtil.getLargeImage(url)
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
        val builder = LazyHeaders.Builder()
        builder.addHeader("User-Agent", mContext.getString(R.string.user_agent_web_viewer))
        val glideUrl = GlideUrl(largeUrl, builder.build())
        Glide.with(mContext).load(glideUrl).listener(object : RequestListener<Drawable> {
            // Returning true tells Glide the failure is handled, so the target is not notified of
            // it. The retry has no listener, so a second failure ends there.
            override fun onLoadFailed(glideException: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                // Retry with the original URL on the main thread
                Handler(Looper.getMainLooper()).post(Runnable {
                    val builder = LazyHeaders.Builder()
                    builder.addHeader("User-Agent", mContext.getString(R.string.user_agent_web_viewer))
                    Glide.with(mContext).load(GlideUrl(url, builder.build())).into(imageView)
                })
                return true
            }

            // Returning false lets Glide put the drawable into the PhotoView as usual.
            override fun onResourceReady(drawable: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                return false
            }
        }).into(imageView)
        viewGroup.addView(layout)
        return layout
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page's root layout itself, so a page matches only its own
        // layout.
        return view === obj
    }
}
