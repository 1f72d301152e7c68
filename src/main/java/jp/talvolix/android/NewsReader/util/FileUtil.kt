/*
 * Reads and writes text files line by line, from the app's bundled assets and from its private
 * file storage, and takes the last path segment from a URL string. Each method catches its I/O or
 * URL errors and returns an empty or partly read string.
 */
package jp.talvolix.android.NewsReader.util

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL

object FileUtil {
    const val ASSETS_DIRECT_BASE = "directbase.html"

    /**
     * A line feed is appended after every line, the last one included, so an asset with lines a
     * and b comes back as a\nb\n. On an IOException the method returns whatever was read before
     * the error.
     */
    fun getAssets(context: Context, name: String): String {
        val str = StringBuilder()
        try {
            BufferedReader(InputStreamReader(context.assets.open(name))).use { reader ->
                reader.forEachLine {  str.append(it).append("\n") }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(e)
        }

        return str.toString()
    }

    /**
     * For a URL whose file part is /a/b.html?x=1, the last segment is b.html?x=1, and cutting at ?
     * gives b.html. A malformed URL gives an empty string.
     */
    fun getFileName(urlString: String): String {
        return try {
            val url = URL(urlString)
            val path = url.file
            // dropLastWhile removes trailing empty segments, so "/dir/page/" yields "page" rather
            // than "". An empty path or one of only slashes yields "".
            val fileNames = path.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
            var fileName = fileNames.lastOrNull() ?: ""
            fileName = fileName.substringBefore("?")
            return fileName
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * When needLf is false the lines are joined with no separator, so lines ab and cd give abcd. A
     * missing file or any read error gives an empty string.
     */
    fun loadFileData(context: Context, name: String, needLf: Boolean): String {
        // ファイルストレージからのデータ読み込み
        return try {
            val reader = BufferedReader(InputStreamReader(context.openFileInput(name)))
            val str = StringBuilder()
            reader.forEachLine {
                str.append(it)
                if (needLf) {
                    str.append("\n")
                }
            }
            reader.close()
            str.toString()
        } catch (e: IOException) {
            ""
        }
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name, and the writer here uses the default
     * charset, as loadFileData's reader does.
     */
    fun saveFileData(context: Context, name: String, data: String) {
        try {
            OutputStreamWriter(
                context.openFileOutput(name, Context.MODE_PRIVATE)
            ).use { it.write(data) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
