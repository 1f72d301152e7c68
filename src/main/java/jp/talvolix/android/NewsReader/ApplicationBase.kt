/*
 * Application class that asks Play services to install or update the security provider at startup,
 * with standard output and error muted while it does. Its companion also serves as process-wide
 * state: it keeps a copied article list and a list of observers. Each notify method calls one
 * observer method on every registered observer in turn.
 */
package jp.talvolix.android.NewsReader

import androidx.multidex.MultiDexApplication

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller

import java.io.OutputStream
import java.io.PrintStream
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.observer.Observer

open class ApplicationBase : MultiDexApplication() {

    /**
     * Print stream whose sink ignores every byte; it mutes output during provider installation.
     */
    private val emptyStream = PrintStream(object : OutputStream() {
        override fun write(oneByte: Int) {}
    })

    private fun resetStreams(out: PrintStream, err: PrintStream) {
        System.setOut(out)
        System.setErr(err)
    }

    override fun onCreate() {
        super.onCreate()

        // Saved so that resetStreams can put the original streams back after installation.
        val savedOut = System.out
        val savedErr = System.err

        // Route standard output and error to a stream that discards everything
        System.setOut(emptyStream)
        System.setErr(emptyStream)

        try {
            // Both listed Play services exceptions are caught, and their stack traces go to the
            // muted stream.
            ProviderInstaller.installIfNeeded(applicationContext)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }
        resetStreams(savedOut, savedErr)
    }

    companion object {
        private var articles: ArrayList<Article>? = null

        /**
         * Copy-on-write, so each notify loop iterates a snapshot. Observers can add or remove
         * themselves during a notification without a ConcurrentModificationException.
         */
        private val observers = CopyOnWriteArrayList<Observer>()

        fun addObserver(observer: Observer) {
            observers.add(observer)
        }

        fun removeObserver(observer: Observer) {
            observers.remove(observer)
        }

        @Suppress("UNCHECKED_CAST")
        fun setArticles(articleList: ArrayList<Article>) {
            // Stores a shallow copy, so later changes to the caller's list do not reach the stored
            // list.
            articles = articleList.clone() as ArrayList<Article>
        }

        @Suppress("UNCHECKED_CAST")
        fun getArticles(): ArrayList<Article>? {
            return when(articles != null) {
                // Returns a fresh shallow copy on each call. Returns null when nothing was stored
                // or after removeArticles.
                true -> articles!!.clone() as ArrayList<Article>
                else -> null
            }
        }

        fun removeArticles() {
            if (articles != null) {
                // Clears only the stored copy; lists that callers already got from getArticles are
                // separate copies and stay as they are.
                articles!!.clear()
                articles = null
            }
        }

        fun notifyStartUpdate() {
            for (observer in observers) {
                observer.onStartUpdate()
            }
        }

        fun notifyFinishUpdate() {
            for (observer in observers) {
                // The end of an update is reported to observers through onCancelUpdate.
                observer.onCancelUpdate()
            }
        }

        fun notifyAdd(clip: Article) {
            for (observer in observers) {
                observer.addClip(clip)
            }
        }

        fun notifyRemove(clip: Article) {
            for (observer in observers) {
                observer.removeClip(clip)
            }
        }

        fun notifyClipImport() {
            for (observer in observers) {
                observer.onImportClip()
            }
        }
    }
}
