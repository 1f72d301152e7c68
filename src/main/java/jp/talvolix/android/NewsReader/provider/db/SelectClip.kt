package jp.talvolix.android.NewsReader.provider.db

import android.content.Context
import android.os.AsyncTask
import jp.talvolix.android.NewsReader.model.Clip
import jp.talvolix.android.NewsReader.provider.ClipHelper

/**
 * Reads a page of clips, newest first.
 */
object SelectClip {

    interface TaskListener {
        fun onFinish(list: ArrayList<Clip>?)
    }

    /**
     * Reads up to limit clips starting at offset off the main thread and hands them to listener on
     * the main thread. Without a context the list is empty.
     */
    @JvmStatic
    fun select(context: Context?, listener: TaskListener, limit: Int, offset: Int) {
        val appContext = context?.applicationContext
        object : AsyncTask<Void, Void, ArrayList<Clip>>() {
            override fun doInBackground(vararg params: Void?): ArrayList<Clip> {
                return ClipHelper.find(appContext, limit, offset)
            }

            override fun onPostExecute(result: ArrayList<Clip>) {
                listener.onFinish(result)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
