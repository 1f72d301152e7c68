package jp.talvolix.android.NewsReader.article

import jp.talvolix.android.NewsReader.ArticleActivity
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        article.mVerticalViewPager!!.setCurrentItem(2, false)
        val ua = article.getString(R.string.user_agent_messageplus_impresstion)
        Host.waitUntil { server.requests().any { it.headers["User-agent"]?.get(0) == ua } }
        val imp = server.requests().filter { it.headers["User-agent"]?.get(0) == ua }.map { it.path }
        assertEquals(listOf("/adsv/v1?posall=MSGPLUS1&fp=news"), imp)
        val html = Reader.html(article, 2)
        assertTrue(html.contains("サンプル商事の新しい宅配サービス"))
        assertTrue(html.contains(article.getString(R.string.fragment_channel_adapter_pr)))
        // A PR page has no share buttons.
        assertFalse(html.contains("itm://share/"))
    }
}
