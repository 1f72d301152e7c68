/*
 * Checks PR pages inside the article pager. A plain PR slot renders the ad's subject and the PR
 * label in the app's page and sends one impression, while a DP slot loads the ad's own https
 * article page. Impressions are told apart from other requests in the server's log by the
 * user-agent string the app sets for them. The log is cleared before each page change, so only
 * that page's impression is counted. The DP half reuses the same main screen after the first
 * article finishes, on another tab.
 */
package jp.talvolix.android.NewsReader.article

import jp.talvolix.android.NewsReader.ArticleActivity
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.ad.MessagePlus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FeedServer

/** J19: PR pages in the pager and their impression requests. */
@RunWith(RobolectricTestRunner::class)
class ArticlePrTest {
    private lateinit var server: FeedServer

    @Before fun start() { server = Host.startServer() }
    @After fun stop() { server.stop(); Reader.reset() }

    @Test
    fun prPageShowsTheAdAndSendsItsImpression() {
        val first = Reader.main()
        Reader.switchMode(first)
        val article = Reader.tap(first, "各地で桜が満開に", ArticleActivity::class.java)
        server.clearRequests()
        // Position 2 is the first PR slot of the list handed over.
        article.mVerticalViewPager!!.setCurrentItem(2, false)
        val ua = article.getString(R.string.user_agent_messageplus_impresstion)
        // A lambda rather than a value, so each call reads the server's log afresh.
        val impressions = { server.requests().filter { it.headers["User-agent"]?.get(0) == ua }.map { it.path } }
        Host.waitUntil { impressions().isNotEmpty() }
        // A list of exactly one path: the shown PR page sends its impression once.
        assertEquals(listOf("/adsv/v1?posall=MSGPLUS1&fp=news"), impressions())
        val html = Reader.html(article, 2)
        assertTrue(html.contains("サンプル商事の新しい宅配サービス"))
        assertTrue(html.contains(article.getString(R.string.fragment_channel_adapter_pr)))
        // A PR page has no share buttons.
        assertFalse(html.contains("itm://share/"))

        // ライフ's first PR slot is a DP ad: its page is the https /spv/ article page, fetched by the update.
        article.finish()
        // Tab 2 holds the DP row, which is looked up so its link and category can be compared with
        // the page.
        Reader.tab(first, 2)
        val dp = Reader.row(first, "サンプル不動産の新生活フェア")
        // The DP ad's link is on the server's TLS host and uses https.
        assertEquals("https://" + server.tlsHost() + "/spv/2505/03/news903.html", dp.link)
        assertEquals(MessagePlus.AD_TYPE_DP, dp.category)
        val life = Reader.tap(first, "週末に行きたい公園ガイド", ArticleActivity::class.java)
        server.clearRequests()
        life.mVerticalViewPager!!.setCurrentItem(2, false)
        Host.idle(300)
        val page = Reader.page(life, 2)
        // The page is loaded as data with the ad's link as its base URL, so relative references
        // resolve against that page.
        assertEquals(dp.link, shadowOf(page).lastLoadDataWithBaseURL.baseUrl)
        val dpHtml = Reader.html(life, 2)
        assertTrue(dpHtml.contains("これはHTTPSの記事ページが配る試験用の広告記事です。"))
        // The fetched page is given a hidden fixed header element.
        assertTrue(dpHtml.contains("<div id=\"headerstyle_fixed\" style=\"visibility:hidden;\">"))
        // Reports the load as complete at 100 by hand before waiting for this page's impression.
        shadowOf(page).webChromeClient.onProgressChanged(page, 100)
        Host.waitUntil { impressions().isNotEmpty() }
        // Both query values differ from the first impression, so this request belongs to the DP
        // page's own slot.
        assertEquals(listOf("/adsv/v1?posall=MSGPLUS4&fp=life"), impressions())
    }
}
