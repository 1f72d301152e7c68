/*
 * Counts the unread non-PR articles per channel on a worker thread, reading through
 * ArticleHelper.countUnRead, and delivers the Drawer list in onPostExecute on the main thread. It
 * has the same shape as SelectRankingUnRead, and with no listener set the result is dropped.
 */
package jp.talvolix.android.NewsReader.provider.db

import android.content.Context
import android.os.AsyncTask
import jp.talvolix.android.NewsReader.model.Drawer
import jp.talvolix.android.NewsReader.provider.ArticleHelper

/**
 * Counts the unread non-PR articles per channel.
 */
class SelectUnRead(context: Context) : AsyncTask<Void, Void, List<Drawer>>() {

    private val mContext: Context = context.applicationContext
    private var mTaskListener: SelectUnReadTaskListener? = null

    fun setTaskListener(listener: SelectUnReadTaskListener?): SelectUnRead {
        mTaskListener = listener
        return this
    }

    override fun doInBackground(vararg params: Void?): List<Drawer> {
        return ArticleHelper.instance.countUnRead(mContext)
    }

    override fun onPostExecute(result: List<Drawer>) {
        mTaskListener?.onFinish(result)
    }
}
