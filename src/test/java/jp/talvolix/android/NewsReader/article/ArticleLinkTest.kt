/*
 * Checks how the article page's WebView client handles tapped links. A share link becomes a
 * chooser for the installed app that accepts plain-text sends, links on a news host open the
 * in-app browser, and every other link goes to the system. Each test reaches the same article
 * through open, drives the page's client directly with Reader.tapLink, and reads the started
 * intents from the activity's shadow. The second test switches the outside-browser preference on
 * only after the in-app browser checks, so its last assertion depends on that order.
 */
package jp.talvolix.android.NewsReader.article

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.preference.PreferenceManager
import jp.talvolix.android.NewsReader.ArticleActivity
import jp.talvolix.android.NewsReader.ExternalWebActivity
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FeedServer

/** J16 and J18: the page's share buttons and links, and the in-app browser. */
@RunWith(RobolectricTestRunner::class)
class ArticleLinkTest {
    /**
     * Started before each test and stopped after it; the expected article links are built from its
     * base URL.
     */
    private lateinit var server: FeedServer

    @Before fun start() { server = Host.startServer() }
    @After fun stop() { server.stop(); Reader.reset() }

    /**
     * Reaches the article the way a user does: main screen, one mode switch away from the first
     * mode (ranking) to new arrivals, then the row, so the pager's list is the new-arrivals list.
     */
    private fun open(): ArticleActivity {
        val first = Reader.main()
        Reader.switchMode(first)
        return Reader.tap(first, "各地で桜が満開に", ArticleActivity::class.java)
    }

    @Test
    fun shareButtonOffersTheLinkToTheInstalledApp() {
        val article = open()
        // Registers one activity that resolves a plain-text ACTION_SEND, so the share link has an
        // installed target whose component can be checked on the wrapped intent.
        val line = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "jp.naver.line.android"; name = "jp.naver.line.android.Share" } }
        shadowOf(article.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), line)
        // tapLink returns shouldOverrideUrlLoading's answer; true means the app handled the share
        // scheme itself and the WebView did not load it.
        assertTrue(Reader.tapLink(Reader.page(article), "itm://share/line"))
        val chooser = shadowOf(article).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT, so the component and text are
        // checked there and not on the chooser.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(ComponentName("jp.naver.line.android", "jp.naver.line.android.Share"), share.component)
        // The shared text is the article link alone, while the menu's share item sends the title
        // and the link.
        assertEquals(server.baseUrl() + "/articles/2505/19/news102.html", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun linksOpenTheInAppBrowserForNewsHostsAndTheSystemBrowserOtherwise() {
        val article = open()
        val page = Reader.page(article)
        // A link on the feed server's own host; it is not a news host, so it leaves the app as
        // ACTION_VIEW with the same URL as data.
        val other = server.baseUrl() + "/articles/2505/18/news103.html"
        Reader.tapLink(page, other)
        val view = shadowOf(article).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(other, view.dataString)

        // A host that merely contains a news domain, and a link without a host, go to the system too.
        for (url in listOf("https://www.news-one.example.other.example/a.html", "mailto:desk@news-one.example")) {
            // nextStartedActivity hands back one intent per call, so each URL in the loop must
            // start its own activity.
            Reader.tapLink(page, url)
            assertEquals(url, shadowOf(article).nextStartedActivity.dataString)
        }

        // An exact news host, which opens ExternalWebActivity rather than the system browser.
        val news = "https://www.news-one.example/articles/1.html"
        Reader.tapLink(page, news)
        val web = Host.next(article, ExternalWebActivity::class.java)
        val webView = web.findViewById<WebView>(R.id.activity_external_webview)
        assertEquals(news, shadowOf(webView).lastLoadedUrl)
        // The Referer header comes from a string resource, so it is compared with that same
        // resource rather than with a literal.
        assertEquals(web.getString(R.string.activity_externalweb_referer), shadowOf(webView).lastAdditionalHttpHeaders["Referer"])
        // The chrome client's progress callback is called by hand; the progress bar takes the same
        // value, 40 in and 40 shown.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(40, web.findViewById<ProgressBar>(R.id.activity_external_progressbar).progress)
        // canGoBack is forced true so the prev button has history to go back through; exactly one
        // goBack call is then expected.
        shadowOf(webView).setCanGoBack(true)
        web.findViewById<View>(R.id.activity_external_prev).performClick()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        // With the outside browser chosen in the settings, news hosts go there too.
        PreferenceManager.getDefaultSharedPreferences(article).edit().putBoolean("use_outside_browser", true).commit()
        Reader.tapLink(page, news)
        // The same news link now leaves as a plain ACTION_VIEW instead of opening
        // ExternalWebActivity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(article).nextStartedActivity.action)
    }
}
