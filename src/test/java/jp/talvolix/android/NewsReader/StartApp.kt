/*
 * Walks the app's first start as one Robolectric test and records each screen rather than
 * asserting on it. The path runs from the launcher LoadActivity to the terms screen, then Agree,
 * the second LoadActivity with its updated dialog, and finally FirstActivity. show prints a
 * screen's visible texts to Host.out and saves a PNG through Host.shot, and native graphics mode
 * lets that draw produce real pixels. The local feed server is started first and stopped in
 * finally, even when a step throws.
 */
package jp.talvolix.android.NewsReader

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The README's start: opens the app from its launcher as a user does, against the local feed
 * server, and shows each screen it reaches (texts printed, PNGs under target/start/).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private fun show(activity: Activity, name: String) {
        Host.out.println("== $name (${activity.javaClass.simpleName})")
        Host.texts(activity.window.decorView).forEach { Host.out.println("  $it") }
        Host.shot(activity, name)
    }

    @Test
    fun start() {
        val server = Host.startServer()
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val load = Robolectric.buildActivity(LoadActivity::class.java, launch).setup().get()
            val terms = Host.next(load, TermsActivity::class.java)
            // One second on the main looper lets the terms screen run its posted work before it is
            // captured.
            Host.idle(1000)
            show(terms, "1-terms")
            terms.findViewById<android.view.View>(R.id.activity_terms_yes).performClick()
            val reload = Host.next(terms, LoadActivity::class.java)
            // The dialog has its own window, so its texts are printed from that window's decor
            // view, after the activity behind it is captured.
            val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
            show(reload, "2-updated")
            Host.out.println("  dialog: " + Host.texts(dialog.window!!.decorView))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Host.idle(600)
            val first = Host.next(reload, FirstActivity::class.java)
            // The wait ends once the content layout is visible, or after 20 s without failing. The
            // extra 1.5 s lets later main-looper work run before the shot.
            Host.waitUntil { first.findViewById<android.view.View>(R.id.activity_first_contents_layout).visibility == android.view.View.VISIBLE }
            Host.idle(1500)
            show(first, "3-main")
        } finally {
            server.stop()
        }
    }
}
