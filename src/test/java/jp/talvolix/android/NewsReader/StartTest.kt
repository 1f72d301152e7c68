package jp.talvolix.android.NewsReader

import android.content.Intent
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstLaunchShowsTerms() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val load = Robolectric.buildActivity(LoadActivity::class.java, launch).setup().get()
        val next = shadowOf(load).nextStartedActivity
        assertEquals(TermsActivity::class.java.name, next.component!!.className)
        val terms = Robolectric.buildActivity(TermsActivity::class.java, next).setup().get()
        assertEquals(app.getString(R.string.activity_terms_title), terms.supportActionBar!!.title)
    }
}
