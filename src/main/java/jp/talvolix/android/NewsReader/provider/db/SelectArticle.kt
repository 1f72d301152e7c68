package jp.talvolix.android.NewsReader.provider.db

import android.content.Context
import android.os.AsyncTask
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.provider.ArticleHelper
import jp.talvolix.android.NewsReader.provider.ClipHelper

/**
 * Reads the stored non-PR articles of one channel, newest first. The channel id is the execute
 * parameter.
 */
class SelectArticle(context: Context) : AsyncTask<String, Void, ArrayList<Article>>() {

    private val mContext: Context = context.applicationContext
    private var mTaskListener: SelectTaskListener? = null
    private var mLimit = 0
    private var mOffset = 0

    fun setTaskListener(listener: SelectTaskListener?): SelectArticle {
        mTaskListener = listener
        return this
    }

    /**
     * 0 (the default) reads every row when no offset is set.
     */
    fun setLimit(limit: Int): SelectArticle {
        mLimit = limit
        return this
    }

    fun setOffset(offset: Int): SelectArticle {
        mOffset = offset
        return this
    }

    override fun doInBackground(vararg params: String): ArrayList<Article> {
        val group = params[0]
        val articles = if (mOffset == 0) {
            ArticleHelper.instance.findArticle(mContext, group, mLimit)
        } else {
            ArticleHelper.instance.findArticle(mContext, group, mOffset, mLimit)
        }
        return markClipped(mContext, articles)
    }

    override fun onPostExecute(result: ArrayList<Article>) {
        if (mTaskListener != null) {
            mTaskListener!!.onResponse(result)
            mTaskListener!!.onFinish()
        }
    }
}

/** The stored rows carry no clip state: each row is marked from the clip table, as the list shows it. */
internal fun markClipped(context: Context, articles: ArrayList<Article>): ArrayList<Article> {
    for (a in articles) {
        a.isClipped = ClipHelper.isClipped(context, a)
    }
    return articles
}
