/*
 * Reads one channel's ranking rows off the main thread and hands them to the listener on it.
 * doInBackground asks RankingHelper for up to mLimit rows of the channel given as the execute
 * parameter, and markClipped sets each row's isClipped from the clip table. onPostExecute then
 * calls onResponse and onFinish. The setters return the task, so they chain before execute.
 */
package jp.talvolix.android.NewsReader.provider.db

import android.content.Context
import android.os.AsyncTask
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.provider.RankingHelper

/**
 * Reads the stored ranking of one channel in rank order. The channel id is the execute
 * parameter.
 */
class SelectRanking(context: Context) : AsyncTask<String, Void, ArrayList<Article>>() {

    /**
     * The application context, which the task can hold while it outlives the caller's screen.
     */
    private val mContext: Context = context.applicationContext
    private var mTaskListener: SelectTaskListener? = null
    private var mLimit = 0

    fun setTaskListener(listener: SelectTaskListener?): SelectRanking {
        mTaskListener = listener
        return this
    }

    /**
     * 0 (the default) reads every row.
     */
    fun setLimit(limit: Int): SelectRanking {
        mLimit = limit
        return this
    }

    override fun doInBackground(vararg params: String): ArrayList<Article> {
        return markClipped(mContext, RankingHelper.instance!!.findArticle(mContext, params[0], mLimit))
    }

    override fun onPostExecute(result: ArrayList<Article>) {
        // Without a listener, the rows are still read and then dropped.
        if (mTaskListener != null) {
            mTaskListener!!.onResponse(result)
            mTaskListener!!.onFinish()
        }
    }
}
