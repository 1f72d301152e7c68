/*
 * Downloads an image on a background thread and hands the decoded Bitmap, or null on failure, to
 * the listener on the main thread. The listener must be set before execute is called, or the
 * result is dropped.
 */
package jp.talvolix.android.NewsReader.background

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import java.io.IOException
import java.net.URL

class NotifyBitmapTask : AsyncTask<String, Void, Bitmap?>() {
    interface TaskListener {
        fun onFinish(bitmap: Bitmap?)
    }

    private var mTaskListener: TaskListener? = null

    fun setTaskListener(listener: TaskListener): NotifyBitmapTask {
        mTaskListener = listener
        return this
    }

    override fun doInBackground(vararg params: String): Bitmap? {
        val url = params[0]
        // An empty URL skips the network and reports null.
        if (url.isEmpty()) {
            return null
        }
        try {
            val instream = URL(url).openStream()
            // decodeStream returns null for data it cannot decode, which reaches the listener just
            // like a failed download.
            val bitmap = BitmapFactory.decodeStream(instream)
            instream.close()
            return bitmap
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    override fun onPostExecute(result: Bitmap?) {
        if (mTaskListener != null) {
            mTaskListener!!.onFinish(result)
        }
    }
}
