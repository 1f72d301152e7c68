package jp.talvolix.android.NewsReader

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import jp.talvolix.android.NewsReader.provider.db.SqliteHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import stubs.FeedServer
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration

/** The host's part for tests and the start: the local feed server, the main looper, screens. */
object Host {
    /** The app discards System.out while it installs its security provider, so the host writes to the process's own. */
    val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")

    fun startServer(): FeedServer {
        val server = FeedServer(File("stubs/feed"))
        System.setProperty("newsreader.opml.url", server.baseUrl() + "/opml.xml")
        System.setProperty("newsreader.messageplus.host", server.baseUrl().removePrefix("http://"))
        System.setProperty("newsreader.tracker.base", server.baseUrl())
        System.setProperty("newsreader.drive.root", server.baseUrl() + "/")
        // Android's runtime sets http.agent, HttpTask's default User-Agent; Robolectric leaves it unset.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)")
        // The feed server's HTTPS side: its certificate is this JVM's trust store.
        System.setProperty("javax.net.ssl.trustStore", File(FeedServer.KEY_STORE).absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", FeedServer.KEY_STORE_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        return server
    }

    /**
     * Each test is a new install, but the app keeps its database helper for the process, which
     * Robolectric keeps from test to test: the helper is dropped so the next test opens its own.
     */
    fun resetDatabase() {
        SqliteHelper.getInstance(null)?.close()
        ReflectionHelpers.setStaticField(SqliteHelper::class.java, "mInstance", null)
    }

    /** Runs the main looper (and its clock) until [done] holds or [timeoutMs] of real time pass. */
    fun waitUntil(timeoutMs: Long = 20000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts the activity the last one asked for, as Android would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            ?: shadowOf(from).nextStartedActivity
        check(intent.component!!.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The user's first start: the launcher, Agree on the terms, the "updated" dialog closed, the main screen. */
    fun openMain(): FirstActivity {
        val app = RuntimeEnvironment.getApplication()
        val load = Robolectric.buildActivity(LoadActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val terms = next(load, TermsActivity::class.java)
        terms.findViewById<View>(R.id.activity_terms_yes).performClick()
        val reload = next(terms, LoadActivity::class.java)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(600)
        return next(reload, FirstActivity::class.java)
    }

    fun texts(view: View): List<String> {
        val list = ArrayList<String>()
        if (view.visibility != View.VISIBLE) return list
        if (view is TextView && view.text.isNotBlank()) list.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) list.addAll(texts(view.getChildAt(i)))
        return list
    }

    fun shot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(320), root.height.coerceAtLeast(480), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/start").mkdirs()
        File("target/start/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
