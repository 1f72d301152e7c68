/*
 * Binds articles to recycled list rows, caching each row's child views in a ViewHolder kept in the
 * row's tag. getView picks one of three binders: ad rows (is_pr) go to setDataPr, other rows go to
 * setDataAbs when preview mode is on, and to setDataNoAbs otherwise. Each binder loads the
 * thumbnail through setImage, sizes its text from mBaseTextSize and shows or hides the members
 * label. setBaseTextSize and setPreview only change fields that are read at bind time, so they
 * affect rows bound after the call.
 */
package jp.talvolix.android.NewsReader.adapter

import android.content.Context
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.ad.MessagePlus
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.util.AppUtil

/**
 * mItems is the same list handed to ArrayAdapter, and getCount and getItem read it directly, so
 * changes to it show up on the next layout pass.
 */
class ArticleAdapter(context: Context, val mItems: MutableList<Article>) : ArrayAdapter<Article>(context, R.layout.fragment_article_row, mItems) {

    private val mInflater: LayoutInflater
    /**
     * Pixel heights come from getDimension and are truncated by toInt; getView assigns one of them
     * to every row's image.
     */
    private val mImageHeight: Int
    private val mImageHeightPr: Int
    /**
     * Resource text that setVisibilityMembers searches for inside each article's encoded field.
     */
    private val checkMembers: String
    /**
     * Base size in sp. Titles and main text use it as is, the secondary description uses it minus
     * 2, and the date and members labels use it minus 3; for example, 14 gives 12 and 11.
     */
    private var mBaseTextSize = 14
    private var mBasePreview = false

    /**
     * The fields are filled by setView before the holder is stored in the tag, so a holder taken
     * from a recycled row always has all five views set.
     */
    class ViewHolder {
        lateinit var image: ImageView
        lateinit var title: TextView
        lateinit var description: TextView
        lateinit var date: TextView
        lateinit var members: TextView
    }

    init {
        mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val resources = context.resources
        mImageHeight = resources.getDimension(R.dimen.image_height).toInt()
        mImageHeightPr = resources.getDimension(R.dimen.image_height_pr).toInt()
        checkMembers = context.getString(R.string.fragment_channel_adapter_check_members)
    }

    /**
     * Preview layout: the HTML subject goes in the title and the plain description goes below it.
     */
    private fun setDataAbs(holder: ViewHolder, article: Article) {
        setImage(holder, article)

        // The subject is parsed as HTML, so tags and entities render as styled text rather than
        // raw markup.
        val spanned = Html.fromHtml(article.subject, Html.FROM_HTML_MODE_LEGACY)

        holder.title.text = spanned
        holder.title.setTextColor(if (article.is_read) ContextCompat.getColor(context, R.color.text_color_read) else ContextCompat.getColor(context, R.color.text_color_unread))
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, mBaseTextSize.toFloat())
        holder.title.visibility = View.VISIBLE

        // Every "●" is removed from the displayed text, while the visibility check below tests the
        // original, unstripped description.
        val description = article.description.replace("●".toRegex(), "")
        holder.description.text = description

        holder.description.setTextColor(ContextCompat.getColor(context, R.color.text_color_read))
        holder.description.setTextSize(TypedValue.COMPLEX_UNIT_SP, mBaseTextSize - 2.0f)
        holder.description.visibility = if (article.description.isNotEmpty()) View.VISIBLE else View.GONE

        // The creator is prefixed with ", " only when present, so the date format receives either
        // ", name" or an empty string.
        val creator = if (article.creator.isNotEmpty()) ", ${article.creator}" else ""
        holder.date.visibility = View.VISIBLE
        holder.date.text = context.getString(R.string.list_date_format, AppUtil.getDateString(article.date), creator)

        holder.date.setTextSize(TypedValue.COMPLEX_UNIT_SP, mBaseTextSize - 3.0f)
        // The link tag and the clip icon are reassigned on every bind, because a recycled row may
        // still hold values from an earlier article.
        holder.date.tag = article.link
        // The icon goes in the end (right) slot; passing 0 removes any icon left there.
        holder.date.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (article.isClipped) R.drawable.ic_clip else 0, 0)

        holder.members.setTextSize(TypedValue.COMPLEX_UNIT_SP, mBaseTextSize - 3.0f)
        setVisibilityMembers(holder.members, article.encoded)
    }

    /**
     * Compact layout: the title view is hidden and the subject is shown in the description view at
     * full base size, coloured by read state.
     */
    private fun setDataNoAbs(holder: ViewHolder, article: Article) {
        setImage(holder, article)

        holder.title.visibility = View.GONE

        val spanned = Html.fromHtml(article.subject, Html.FROM_HTML_MODE_LEGACY)

        holder.description.text = spanned
        holder.description.setTextColor(ContextCompat.getColor(context, if (article.is_read) R.color.text_color_read else R.color.text_color_unread))
        holder.description.setTextSize(TypedValue.COMPLEX_UNIT_SP, mBaseTextSize.toFloat())
        holder.description.visibility = View.VISIBLE

        val creator = if (article.creator.isNotEmpty()) ", ${article.creator}" else ""
        holder.date.visibility = View.VISIBLE
        holder.date.text = context.getString(R.string.list_date_format, AppUtil.getDateString(article.date), creator)

        holder.date.setTextSize(TypedValue.COMPLEX_UNIT_SP, mBaseTextSize - 3.0f)
        holder.date.tag = article.link
        holder.date.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (article.isClipped) R.drawable.ic_clip else 0, 0)

        holder.members.setTextSize(TypedValue.COMPLEX_UNIT_SP, mBaseTextSize - 3.0f)
        setVisibilityMembers(holder.members, article.encoded)
    }

    /**
     * Ad layout: like the compact layout, but the date slot shows a fixed PR label instead of the
     * date and creator.
     */
    private fun setDataPr(holder: ViewHolder, article: Article) {
        setImage(holder, article)

        holder.title.visibility = View.GONE

        val spanned = Html.fromHtml(article.subject, Html.FROM_HTML_MODE_LEGACY)

        holder.description.text = spanned
        holder.description.setTextColor(ContextCompat.getColor(context, if (article.is_read) R.color.text_color_read else R.color.text_color_unread))
        holder.description.setTextSize(TypedValue.COMPLEX_UNIT_SP, mBaseTextSize.toFloat())
        holder.description.visibility = View.VISIBLE

        holder.date.visibility = View.VISIBLE
        holder.date.text = context.getString(R.string.fragment_channel_adapter_pr)
        holder.date.setTextSize(TypedValue.COMPLEX_UNIT_SP, mBaseTextSize - 3.0f)
        // A recycled row may still carry a clipped article's link and clip icon.
        holder.date.tag = article.link
        holder.date.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

        holder.members.setTextSize(TypedValue.COMPLEX_UNIT_SP, mBaseTextSize - 3.0f)
        setVisibilityMembers(holder.members, article.encoded)
    }

    /**
     * thumbnail_240 is used only when it starts with "http"; otherwise thumbnail is used, and if
     * that is empty the image view is hidden. For example, thumbnail_240 "" and thumbnail "" hides
     * the image.
     */
    private fun setImage(holder: ViewHolder, article: Article) {
        val imageUrl = if (article.thumbnail_240.startsWith("http")) article.thumbnail_240 else article.thumbnail
        if (imageUrl.isNotEmpty()) {
            holder.image.visibility = View.VISIBLE

            // Glide loads the image asynchronously into the view. getView clears the view's
            // previous request before it rebinds the row.
            Glide.with(context)
                    .load(imageUrl)
                    .into(holder.image)
        } else {
            holder.image.visibility = View.GONE
        }
    }

    private fun setView(holder: ViewHolder, parent: ViewGroup): View {
        // attachToRoot is false because the list attaches the returned row itself.
        val view = mInflater.inflate(R.layout.fragment_article_row, parent, false)
        holder.image = view.findViewById(R.id.fragment_article_row_left_image)
        holder.title = view.findViewById(R.id.fragment_article_row_title_textview)
        holder.description = view.findViewById(R.id.fragment_article_row_description_textview)
        holder.date = view.findViewById(R.id.fragment_article_row_date_textview)
        holder.members = view.findViewById(R.id.fragment_article_row_members_textview)
        view.tag = holder
        return view
    }

    private fun setVisibilityMembers(view: TextView, encoded: String) {
        // The label shows only when the encoded body contains the checkMembers text.
        view.visibility = if (encoded.contains(this.checkMembers)) View.VISIBLE else View.GONE
    }

    override fun getCount(): Int {
        return mItems.size
    }

    override fun getItem(position: Int): Article {
        return mItems[position]
    }

    override fun getItemId(position: Int): Long {
        return 0L
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            holder = ViewHolder()
            view = setView(holder, parent)
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        // Clearing the image view first stops an image still loading for the row's previous
        // article from landing on the new one.
        Glide.with(context).clear(holder.image)

        val article = getItem(position)

        val params = holder.image.layoutParams
        // Only ads whose category is MessagePlus.AD_TYPE_MP get the PR height. Every other row
        // gets mImageHeight, and this is reset on each bind because rows are recycled.
        params.height = if (article.is_pr && article.category == MessagePlus.AD_TYPE_MP) mImageHeightPr else mImageHeight
        holder.image.layoutParams = params

        // is_pr is checked first, so ad rows ignore preview mode.
        when {
            article.is_pr -> setDataPr(holder, article)
            mBasePreview -> setDataAbs(holder, article)
            else -> setDataNoAbs(holder, article)
        }

        return view
    }

    fun requestCancel() {}

    fun setBaseTextSize(textSize: Int) {
        mBaseTextSize = textSize
    }

    fun setPreview(preview: Boolean) {
        mBasePreview = preview
    }
}
