/*
 * Feeds a RecyclerView with image rows, one per URL, and loads each image through Glide with a
 * custom User-Agent header. The row at the stored position gets a white background. While
 * attached, the adapter keeps the RecyclerView so that a row click can be turned into an adapter
 * position, which is passed with its URL to the registered listener. setPosition and setUrls only
 * replace stored state, and rows show it once they are bound again.
 */
package jp.talvolix.android.NewsReader.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import java.lang.ref.WeakReference
import jp.talvolix.android.NewsReader.R

class ImageAdapter(fragment: Fragment?, private var urls: MutableList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var position: Int = 0
    private var mRecycler: RecyclerView? = null
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * Held weakly. Once the fragment is gone, rows are still cleared but no image is loaded.
     */
    private val fragmentRef: WeakReference<Fragment>

    /////////////////////////////////////////////////////////////////////////////////////
    // RecyclerView.Adapter
    /////////////////////////////////////////////////////////////////////////////////////
    override fun getItemCount(): Int {
        return urls.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Needed by ImageHolder.onClick, which reads the clicked view's position from this
        // RecyclerView.
        mRecycler = recyclerView
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val url = urls[i]
        val imageHolder = viewHolder as ImageHolder
        // Cancels the recycled holder's pending load and clears its old image, so it does not
        // linger while loading, or at all for a URL that is not loaded.
        Glide.with(imageHolder.imageView.context).clear(imageHolder.imageView)
        imageHolder.imageView.setImageBitmap(null)
        // Only URLs starting with "http" are loaded, which includes "https". Any other URL leaves
        // the row empty.
        if (url.startsWith("http") && this.fragmentRef.get() != null) {
            val fragment = this.fragmentRef.get()
            val builder = LazyHeaders.Builder()
            builder.addHeader("User-Agent", fragment!!.getString(R.string.user_agent_web_viewer))
            val glideUrl = GlideUrl(url, builder.build())
            Glide.with(fragment).load(glideUrl).into(imageHolder.imageView)
        }
        // -0x1 is 0xFFFFFFFF, opaque white, and marks the selected row. Every other row gets
        // transparent 0.
        imageHolder.relativeLayout.setBackgroundColor(if (this.position == i) -0x1 else 0)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ImageHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.fragment_image_row, viewGroup, false))
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        mRecycler = null
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    fun setUrls(urls: MutableList<String>) {
        this.urls = urls
    }

    /**
     * Declared inner so that a click can reach the adapter's listener, urls and mRecycler.
     */
    inner class ImageHolder(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener {
        val imageView: ImageView
        val relativeLayout: RelativeLayout

        init {
            this.imageView = view.findViewById(R.id.fragment_image_row_image)
            this.relativeLayout = view.findViewById(R.id.fragment_image_row_layout)
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val onItemClickListener = this@ImageAdapter.onItemClickListener
            if (onItemClickListener != null) {
                // mRecycler is set only while the adapter is attached. getChildAdapterPosition
                // returns -1 (NO_POSITION) when the view has no adapter position, and urls may
                // have been replaced by setUrls, so positions outside urls are ignored.
                val childAdapterPosition = mRecycler!!.getChildAdapterPosition(view)
                if (childAdapterPosition >= 0 && childAdapterPosition < urls.size) {
                    onItemClickListener.onItemClick(this@ImageAdapter, childAdapterPosition, urls.get(childAdapterPosition))
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // OnItemClickListener
    /////////////////////////////////////////////////////////////////////////////////////
    interface OnItemClickListener {
        fun onItemClick(imageAdapter: ImageAdapter?, position: Int, url: String)
    }

    init {
        this.fragmentRef = WeakReference<Fragment>(fragment)
    }
}
