/*
 * Renders an ArticleHtml as HTML with Apache Velocity, using a template read from the
 * messageplus.vm asset. The first getInstance call starts Velocity's global engine with logging
 * discarded and UTF-8 input and output, then stores the template text in a shared companion field.
 * Later calls reuse both the engine and the template. getHtml binds the article as $article and
 * evaluates the stored text against it.
 */
package jp.talvolix.android.NewsReader.util

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringWriter
import jp.talvolix.android.NewsReader.model.ArticleHtml
import org.apache.velocity.VelocityContext
import org.apache.velocity.app.Velocity
import org.apache.velocity.runtime.log.NullLogChute

class MessagePlusHtmlUtil private constructor() {
    private fun loadHtml(context: Context) {
        try {
            Velocity.addProperty(
                "runtime.log.logsystem.class",
                NullLogChute::class.java.name
            )
            Velocity.addProperty("input.encoding", "UTF-8")
            Velocity.addProperty("output.encoding", "UTF-8")
            Velocity.init()
            val reader = InputStreamReader(context.resources.assets.open("messageplus.vm"), "UTF-8")
            val str = StringBuilder()
            BufferedReader(reader).use { buf -> buf.forEachLine { str.append(it).append("\n") } }
            // If reading fails, template stays null.
            template = str.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(e)
        }

    }

    fun getHtml(article: ArticleHtml): String {
        val writer = StringWriter()

        val context = VelocityContext()
        context.put("article", article)

        // The third argument only names this evaluation in Velocity's messages. The output is the
        // template with its $article references filled in from the given object.
        Velocity.evaluate(context, writer, "article" , template)
        return writer.toString()
    }

    companion object {
        private var instance: MessagePlusHtmlUtil? = null
        private var template: String? = null

        /**
         * The instance is built and the template loaded only on the first call, so a failed read
         * is never retried, because the instance already exists.
         */
        fun getInstance(context: Context): MessagePlusHtmlUtil {
            if (instance == null) {
                instance = MessagePlusHtmlUtil()
                instance!!.loadHtml(context)
            }
            return instance!!
        }
    }
}
