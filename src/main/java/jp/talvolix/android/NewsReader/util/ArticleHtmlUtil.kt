/*
 * Renders an ArticleHtml model to an HTML string with Apache Velocity, using a template read from
 * assets. getInstance creates one shared instance and loads the template. Later calls reload it
 * only when night mode differs from the last load, switching between article.vm and
 * article_dark.vm. The template text and mode flag sit in the companion object, so getHtml uses
 * whatever the last load produced.
 */
package jp.talvolix.android.NewsReader.util

import android.content.Context

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringWriter

import jp.talvolix.android.NewsReader.model.ArticleHtml

import org.apache.velocity.VelocityContext
import org.apache.velocity.app.Velocity
import org.apache.velocity.context.AbstractContext
import org.apache.velocity.runtime.log.NullLogChute

class ArticleHtmlUtil private constructor() {

    /**
     * The model goes in under "article", so the template reaches it as $article; the third
     * argument to evaluate is only the name Velocity uses in its messages.
     */
    fun getHtml(html: ArticleHtml): String {
        val writer = StringWriter()
        val context: AbstractContext = VelocityContext()
        context.put("article", html)
        Velocity.evaluate(context, writer, "article", template)
        return writer.toString()
    }

    private fun loadHtml(context: Context) {
        try {
            val isDarkMode = AppUtil.isNightMode(context)

            // Velocity.evaluate周辺のログ処理を無効にしている
            Velocity.addProperty("runtime.log.logsystem.class", NullLogChute::class.java.name)
            Velocity.addProperty("input.encoding", "UTF-8")
            Velocity.addProperty("output.encoding", "UTF-8")
            Velocity.init()

            // The flag is set before the asset is read, so if reading throws, getInstance treats
            // the new mode as loaded while the old template remains.
            ArticleHtmlUtil.isDarkMode = isDarkMode;

            var stream: InputStream
            if (isDarkMode) {
                stream = context.resources.assets.open("article_dark.vm")
            } else {
                stream = context.resources.assets.open("article.vm")
            }
            val reader = BufferedReader(InputStreamReader(stream, "UTF-8"))
            val builder = StringBuilder()
            // readLine drops line endings, so "\n" is added back; "a\r\nb" becomes "a\nb\n".
            while (true) {
                val line = reader.readLine()
                if (line != null) {
                    builder.append(line).append("\n")
                } else {
                    break
                }
            }
            reader.close()
            stream.close()
            template = builder.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(e)
        }
    }

    companion object {
        private lateinit var instance: ArticleHtmlUtil
            private set
        private var isDarkMode: Boolean = false
        private var template: String? = null

        @JvmStatic
        fun getInstance(context: Context): ArticleHtmlUtil? {
            if (!::instance.isInitialized) {
                instance = ArticleHtmlUtil()
                instance.loadHtml(context)
            } else {
                if (isDarkMode != AppUtil.isNightMode(context)) {
                    instance.loadHtml(context)
                }
            }
            return instance
        }
    }
}
