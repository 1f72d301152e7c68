package jp.talvolix.android.NewsReader.widget

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.text.Html
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.provider.ArticleHelper
import jp.talvolix.android.NewsReader.util.AppUtil
import jp.talvolix.android.NewsReader.util.AppValue
import java.util.concurrent.ExecutionException

class ArticleWidgetFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {
  private var articles: MutableList<Article>? = null

  /**
   * Html to CharSequence
   *
   * @param html String
   * @return CharSequence
   */
  @TargetApi(Build.VERSION_CODES.N)
  private fun getHtml(html: String): CharSequence {
    // The two-argument fromHtml exists from API 24 (N).
    return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
  }

  /**
   * 記事をロードする
   */
  private fun loadArticle() {
    // At most 20 articles of group "1" are read, then PR items are dropped, so the count is 20 or
    // fewer.
    val articles = ArticleHelper.instance.findArticle(context, "1", 20)
    // A fresh list replaces the old one, so repeated loads never append duplicates.
    this.articles = ArrayList()
    for (article in articles) {
      if (!article.is_pr) {
        this.articles!!.add(article)
      }
    }
  }

  /**
   * アイテムの数を返す
   *
   * @return Int
   */
  override fun getCount(): Int {
    return articles!!.size
  }

  /**
   * 対象のアイテムのViewを返す。
   *
   * @param position Int
   * @return RemoteViews?
   */
  override fun getViewAt(position: Int): RemoteViews? {
    val article = articles!![position]
    // Construct a remote views item based on the widget_article_row layout and
    // article details.
    val rowView = RemoteViews(context.packageName, R.layout.widget_article_row)
    // set thumbnail url
    val url = if (article.thumbnail_240.startsWith("http")) article.thumbnail_240 else article.thumbnail
    if (url.isNotEmpty()) {
      // Glide で 読み込み
      val width = context.resources.getDimensionPixelSize(R.dimen.widget_image_width)
      val height = context.resources.getDimensionPixelSize(R.dimen.widget_image_height)
      val urlDownloader = GlideUrl(url, LazyHeaders.Builder()
          .addHeader("User-Agent", context.getString(R.string.user_agent_web_viewer))
          .build())
      val futureTarget = Glide.with(context)
          .asBitmap()
          .load(urlDownloader)
          .submit(width, height)
      try {
        // get() blocks until Glide finishes, which is allowed in getViewAt. If it is interrupted
        // or fails, the row keeps its thumbnail view with no bitmap.
        rowView.setImageViewBitmap(R.id.widget_article_row_thumbnail, futureTarget.get())
      } catch (e: InterruptedException) {
        e.printStackTrace()
      } catch (e: ExecutionException) {
        e.printStackTrace()
      }
    } else {
      // With no URL the thumbnail view is hidden rather than left empty.
      rowView.setViewVisibility(R.id.widget_article_row_thumbnail, View.GONE)
    }
    // 記事タイトル
    rowView.setTextViewText(R.id.widget_article_row_title, getHtml(article.subject))
    // 日付 + 記者
    var creator = if (article.creator.isNotEmpty()) ", " + article.creator else ""
    rowView.setTextViewText(R.id.widget_article_row_date,
        AppUtil.getDateString(article.date) + creator)
    // メンバーズ表示
    val members = article.encoded.contains(context.getString(R.string.fragment_channel_adapter_check_members))
    rowView.setViewVisibility(R.id.widget_article_row_members, if (members) View.VISIBLE else View.GONE)
    // Next, set a fill-intent, which will be used to fill in the pending intent template
    // that is set on the collection view in ArticleListWidget.
    val fillInIntent = Intent()
    // These keys must match the ones ArticleListWidget.showArticle reads.
    fillInIntent.putExtra(AppValue.WIDGET_SELECTED_URL, article.link)
    fillInIntent.putExtra(AppValue.WIDGET_SELECTED_GROUP, article.group)
    rowView.setOnClickFillInIntent(R.id.widget_row_container, fillInIntent)
    return rowView
  }

  /**
   * アイテムのViewなしの場合のViewを返す
   *
   * @return RemoteViews?
   */
  override fun getLoadingView(): RemoteViews? {
    // Returning null makes the host use its default loading view.
    return null
  }

  /**
   * ViewTypeの数を返す
   *
   * @return Int 1
   */
  override fun getViewTypeCount(): Int {
    return 1
  }

  /**
   * 対象のアイテムのIDを返す
   *
   * @param position Int
   * @return Long
   */
  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  /**
   * IDが安定しているか問い合わせられる。これはtrue 戻り値であり
   * notifyDataSetChanged()が同じIDが意味する同じ安定したIDを持っている可能性があることを意味する
   *
   * @return Boolean true
   */
  override fun hasStableIds(): Boolean {
    return true
  }

  /**
   * ファクトリ生成時のコールバック
   * 記事を読み込む
   */
  override fun onCreate() {
    loadArticle()
  }

  /**
   * アイテムに変更があったときのコールバック
   */
  override fun onDataSetChanged() {
    // This is triggered when you call AppWidgetManager notifyAppWidgetViewDataChanged
    // on the collection view corresponding to this factory. You can do heaving lifting in
    // here, synchronously. For example, if you need to process an image, fetch
    // something from the network, etc., it is ok to do it here.
    val identityToken = Binder.clearCallingIdentity()
    try {
      loadArticle()
    } finally {
      Binder.restoreCallingIdentity(identityToken)
    }
  }

  /**
   * ファクトリが破棄された時のコールバック
   */
  override fun onDestroy() {
    // In onDestroy() you should tear down anything that was setup for your data source,
    // eg. cursors, connections, etc.
  }
}
