/*
 * Fetches a URL and returns its body as a string decoded with a detected charset, either
 * synchronously or as an AsyncTask, using the shared OkHttp client. Both doExecuteSync overloads
 * and doInBackground funnel into execute. The builder-style setters must be called before running,
 * because the user agent is read when the request is built and the listener when each fetch starts
 * or ends. A status of 300 or more, a null body or a caught exception yields an empty string.
 */
package jp.talvolix.android.NewsReader.background

import android.os.AsyncTask
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import okhttp3.Request
import okhttp3.Response
import org.mozilla.universalchardet.UniversalDetector
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class HttpTask : AsyncTask<String, String, String>() {
    companion object {
        /**
         * Charset name used when the detector reports none.
         */
        const val UTF_8 = "utf-8"
    }

    private var mTaskListener: TaskListener? = null
    /**
     * Empty means the request falls back to the system "http.agent" property.
     */
    private var mUserAgent = ""

    /**
     * onBackground is called only from doInBackground on the worker thread; onFinish receives the
     * URL (empty from onPostExecute) and the decoded body, or "" on failure.
     */
    interface TaskListener {
        fun onBackground()
        fun onFinish(url: String?, result: String?)
    }

    private fun execute(url: String?): String {
        if (url != null) {
            // A non-null URL that does not begin with "http" is rejected with "" before any
            // request is built.
            if (!url.startsWith("http")) {
                return ""
            }
        }

        val builder = Request.Builder()
                .header("User-Agent", if (mUserAgent.isNotEmpty()) mUserAgent else System.getProperty("http.agent")!!)
        val request = builder.url(url.toString()).get().build()
        val client = OkHttpSingleton.getInstance()!!.okHttpClient

        var result = ""
        val crashlytics = FirebaseCrashlytics.getInstance()
        try {
            val response: Response = client.newCall(request).execute()
            // The response is closed here because the use block below, which would close it, is
            // never reached on this path.
            if (response.code >= 300) {
                Log.e("HttpTask", "HTTP Error " + response.code + " at Loading " + url)
                response.close()
                return result
            }

            response.body.use {
                if (it == null) {
                    Log.w("HttpTask", "response-body is null.")
                    return result
                }

                // Detect the body's charset, falling back to UTF-8
                val body = it.bytes()
                // The detector is fed the whole body at once; dataEnd must be called before
                // detectedCharset gives a result.
                val detector = UniversalDetector(null)
                detector.handleData(body, 0, body.size)
                detector.dataEnd()
                var charset = detector.detectedCharset
                if (charset == null) {
                    charset = UTF_8
                }
                // The body is decoded in a single pass with the detected charset name.
                result = String(body, Charset.forName(charset))
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            crashlytics.recordException(e)
        } catch (e: IOException) {
            e.printStackTrace()
            crashlytics.recordException(e)
        }

        return result
    }

    fun doExecuteSync(url: String): String {
        return execute(url)
    }

    fun setTaskListener(listener: TaskListener): HttpTask {
        mTaskListener = listener
        return this
    }

    fun setUserAgent(userAgent: String): HttpTask {
        mUserAgent = userAgent
        return this
    }

    /**
     * Runs on the calling thread and fetches the URLs one by one in list order, passing each URL
     * with its result to onFinish; onBackground is not called on this path.
     */
    fun doExecuteSync(urlList: ArrayList<String>){
        for (url: String in urlList) {
            val result = execute(url)
            if (mTaskListener != null) {
                mTaskListener!!.onFinish(url, result)
            }
        }
    }

    /**
     * Only the first parameter is fetched, and any extra URLs are ignored.
     */
    override fun doInBackground(vararg params: String): String {
        if (mTaskListener != null) {
            mTaskListener!!.onBackground()
        }
        return execute(params[0])
    }

    /**
     * Runs on the main thread; the URL is passed as "" because the AsyncTask result carries only
     * the body.
     */
    override fun onPostExecute(result: String) {
        if (mTaskListener != null) {
            mTaskListener!!.onFinish("", result)
        }
    }
}
