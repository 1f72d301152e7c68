/*
 * Article viewer backed by saved clips. It reads clips through SelectClip, converts each one to an
 * Article and hands the list to the inherited pager. setDbData fills the first page and reuses
 * mArticles when they are present. loadAdditionalData appends more items and advances offset by
 * the number it receives.
 */
package jp.talvolix.android.NewsReader

import android.os.Handler
import android.os.Looper

import java.util.ArrayList

import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.model.Clip
import jp.talvolix.android.NewsReader.provider.db.SelectClip

class ClipArticleActivity : ArticleActivity() {
    override fun loadAdditionalData() {
        // Passes 20 and the current offset to SelectClip.
        SelectClip.select(
            applicationContext, object : SelectClip.TaskListener {
                override fun onFinish(list: ArrayList<Clip>?) {
                    // If the context is gone when the result arrives, the result is dropped and
                    // offset does not change.
                    if (applicationContext == null) {
                        return
                    }
                    val articleList = ArrayList<Article>()
                    if (list != null) {
                        for (clip in list) {
                            articleList.add(Article.convert(clip))
                        }
                    }
                    val size = articleList.size
                    mArticleVerticalPagerAdapter!!.addItem(articleList)
                    mArticleVerticalPagerAdapter!!.notifyDataSetChanged()
                    // offset grows by the items actually received: a short batch of 7 advances it
                    // by 7, and an empty or null list leaves it unchanged.
                    offset += size
                }
            },
            20, offset
        )
    }

    override fun setDbData(page: Int) {
        if (mArticles != null) {
            val handler = Handler(Looper.getMainLooper())
            // Cached articles are posted to the main thread after 100 ms rather than set
            // immediately.
            handler.postDelayed({ setData(mArticles) }, 100L)
        } else {
            // Without cached articles, asks SelectClip for the first batch, passing 20 and offset
            // 0.
            SelectClip.select(
                this, object : SelectClip.TaskListener {
                    override fun onFinish(list: ArrayList<Clip>?) {
                        val articleList = ArrayList<Article>()
                        if (list != null) {
                            for (clip in list) {
                                articleList.add(Article.convert(clip))
                            }
                        }
                        setData(articleList)

                    }
                },
                20,
                0
            )
        }
    }
}
