package jp.talvolix.android.NewsReader.settings

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import jp.talvolix.android.NewsReader.FirstActivity
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.LoadActivity
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.TermsActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** A screen the app started, with the intent that started it (to hand its result back). */
class Screen<T : Activity>(val intent: Intent, val controller: ActivityController<T>) {
    val activity: T get() = controller.get()
}

/** Drives the app the way a user does, for the tests of this area. */
object Screens {
    /** From the launcher to the main screen: terms, Agree, the "updated" dialog, the first update. */
    fun openMain(): Screen<FirstActivity> {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val load = Robolectric.buildActivity(LoadActivity::class.java, launch).setup().get()
        val terms = Host.next(load, TermsActivity::class.java)
        terms.findViewById<View>(R.id.activity_terms_yes).performClick()
        Host.next(terms, LoadActivity::class.java)
        button(DialogInterface.BUTTON_POSITIVE)
        Host.idle(600)
        val first = next(FirstActivity::class.java)
        check(Host.waitUntil { first.activity.findViewById<View>(R.id.activity_first_contents_layout).visibility == View.VISIBLE })
        Host.idle(1500)
        return first
    }

    /** Starts the activity the app asked for last, as Android would. */
    fun <T : Activity> next(type: Class<T>): Screen<T> {
        val intent = started()!!
        check(intent.component!!.className == type.name) { "started ${intent.component}" }
        return Screen(intent, Robolectric.buildActivity(type, intent).setup())
    }

    /** Opens a screen from the drawer's footer of the main screen. */
    fun <T : Activity> fromDrawer(main: Screen<FirstActivity>, id: Int, type: Class<T>): Screen<T> {
        val list = main.activity.findViewById<View>(R.id.activity_first_drawer).let { find(it) }
        val footer = list.adapter.getView(list.adapter.count - 1, null, list)
        footer.findViewById<View>(id).performClick()
        return opened(main, type)
    }

    /** The screen [parent] just started, with [parent] gone to the background. */
    fun <T : Activity> opened(parent: Screen<*>, type: Class<T>): Screen<T> {
        parent.controller.pause().stop()
        return next(type)
    }

    /**
     * Brings [parent] back to the front once [child] finished, handing it the child's result when
     * it asked for one.
     */
    fun <T : Activity> back(child: Screen<*>, parent: Screen<T>, forResult: Boolean = true): T {
        check(child.activity.isFinishing)
        val shadow = shadowOf(child.activity)
        if (forResult) shadowOf(parent.activity).receiveResult(child.intent, shadow.resultCode, shadow.resultIntent)
        parent.controller.restart().resume()
        child.controller.pause().stop().destroy()
        Host.idle(500)
        return parent.activity
    }

    /** Runs the activity [from] started for a result (the sign-in screen) and hands it the result. */
    fun answer(from: Activity) {
        val intent = started() ?: return
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        val shadow = shadowOf(screen.get())
        shadowOf(from).receiveResult(intent, shadow.resultCode, shadow.resultIntent)
    }

    /** The user backs out of the screen [from] started for a result: no result data. */
    fun cancel(from: Activity) {
        shadowOf(from).receiveResult(started()!!, Activity.RESULT_CANCELED, null)
    }

    /** The next activity started, past the system's own screens (the permission request). */
    private fun started(): Intent? {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
            if (intent.component != null) return intent
        }
    }

    /** Taps the row of the preference [key] in the preference screen [fragment] shows. */
    fun tap(activity: FragmentActivity, key: String) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.activity_setting_layout) as PreferenceFragmentCompat
        val preference = fragment.findPreference<androidx.preference.Preference>(key)!!
        val adapter = fragment.listView.adapter as PreferenceGroup.PreferencePositionCallback
        val position = adapter.getPreferenceAdapterPosition(preference)
        fragment.listView.scrollToPosition(position)
        Host.idle(100)
        fragment.listView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        Host.idle(100)
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun dialogTexts(): List<String> = Host.texts(dialog().window!!.decorView)

    /** Taps a button of the dialog on top (android.app or AppCompat). */
    fun button(which: Int) {
        when (val d = dialog()) {
            is android.app.AlertDialog -> d.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            else -> error("not an alert dialog: $d")
        }
        Host.idle(300)
    }

    private fun find(view: View): ListView = when (view) {
        is ListView -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull {
            runCatching { find(view.getChildAt(it)) }.getOrNull()
        }.first()
        else -> error("no list")
    }
}
