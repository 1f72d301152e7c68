/*
 * Counts the unread rows of the ranking per channel on a worker thread through
 * RankingHelper.countUnRead, then passes the Drawer list to the listener on the main thread in
 * onPostExecute. The task takes no execute parameters, and with no listener set the counts are
 * dropped.
 */
package jp.talvolix.android.NewsReader.provider.db

import android.content.Context
import android.os.AsyncTask
import jp.talvolix.android.NewsReader.model.Drawer
import jp.talvolix.android.NewsReader.provider.RankingHelper

/**
 * Counts the unread ranking articles per channel.
 */
class SelectRankingUnRead(context: Context) : AsyncTask<Void, Void, List<Drawer>>() {

    private val mContext: Context = context.applicationContext
    private var mTaskListener: SelectUnReadTaskListener? = null

    fun setTaskListener(listener: SelectUnReadTaskListener?): SelectRankingUnRead {
        mTaskListener = listener
        return this
    }

    override fun doInBackground(vararg params: Void?): List<Drawer> {
        return RankingHelper.instance!!.countUnRead(mContext)
    }

    override fun onPostExecute(result: List<Drawer>) {
        mTaskListener?.onFinish(result)
    }
}
