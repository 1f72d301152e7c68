/*
 * Checks the banner below an article. banner opens the main screen through Reader, switches mode
 * and can delete the stored .html files before tapping an article. It then plays the banner page's
 * script by hand and waits. With the files kept, the web banner holds the in-house ad named in the
 * OPML and the AdView is gone. Without them, the AdView shows and the web banner is gone.
 */
package jp.talvolix.android.NewsReader.article

import android.view.View
import com.google.android.gms.ads.AdView
import jp.talvolix.android.NewsReader.ArticleActivity
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.ad.AdPlusWebViewClient
import jp.talvolix.android.NewsReader.view.AdWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FeedServer

/** J20: the banner under the article. */
@RunWith(RobolectricTestRunner::class)
class ArticleBannerTest {
    private lateinit var server: FeedServer

    @Before fun start() { server = Host.startServer() }
    @After fun stop() { server.stop(); Reader.reset() }

    /** Opens an article and lets the banner's page report its HTML, as its script does. */
    private fun banner(dropAdFiles: Boolean): ArticleActivity {
        val first = Reader.main()
        Reader.switchMode(first)
        // Deleting every stored .html file takes away the in-house ad files, which is what the
        // fallback test relies on.
        if (dropAdFiles) first.fileList().filter { it.endsWith(".html") }.forEach { first.deleteFile(it) }
        val article = Reader.tap(first, "各地で桜が満開に", ArticleActivity::class.java)
        val web = article.findViewById<AdWebView>(R.id.fragment_ad_webview1)
        // Robolectric runs no JavaScript, so the script's call is made by hand: the HTML last
        // loaded into the banner under about:blank goes to the "Android" interface's getInnerHtml.
        val loaded = shadowOf(web).lastLoadDataWithBaseURL!!
        assertEquals("about:blank", loaded.baseUrl)
        (shadowOf(web).getJavascriptInterface("Android") as AdPlusWebViewClient).getInnerHtml(loaded.data.trim())
        // Two seconds on the main looper let the work that call starts reach the views.
        Host.idle(2000)
        return article
    }

    @Test
    fun showsTheInHouseAdFileNamedInTheOpml() {
        val article = banner(false)
        val web = article.findViewById<AdWebView>(R.id.fragment_ad_webview1)
        // The banner's last loaded data carries "ktb_ad", the mark the test takes for the in-house
        // ad file.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL!!.data.contains("ktb_ad"))
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.GONE, article.findViewById<AdView>(R.id.fragment_ad_adview).visibility)
    }

    @Test
    fun fallsBackToAdMobWithoutTheAdFiles() {
        val article = banner(true)
        assertEquals(View.VISIBLE, article.findViewById<AdView>(R.id.fragment_ad_adview).visibility)
        assertEquals(View.GONE, article.findViewById<View>(R.id.fragment_ad_webview1).visibility)
    }
}
