package jp.talvolix.android.NewsReader.article

import android.content.Context
import android.net.ConnectivityManager
import jp.talvolix.android.NewsReader.ArticleActivity
import jp.talvolix.android.NewsReader.Host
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

/** J14: more pages at the end, and where the PR pages go in the pager. */
@RunWith(RobolectricTestRunner::class)
class ArticlePagingTest {
    private lateinit var server: FeedServer

    @Before fun start() { server = Host.startServer() }
    @After fun stop() { server.stop(); Reader.reset() }

    private fun subjects(article: ArticleActivity) = article.mArticles!!.map { (if (it.is_pr) "PR:" else "") + it.subject }

    @Test
    fun pagingToTheEndAddsTheNextFeedPageWithItsPrSlot() {
        val first = Reader.main()
        Reader.switchMode(first)
        val article = Reader.tap(first, "国内の新しい交通計画が発表", ArticleActivity::class.java)
        // The list handed over holds the first PR slot at row 2.
        assertEquals(listOf("国内の新しい交通計画が発表", "各地で桜が満開に", "PR:サンプル商事の新しい宅配サービス", "新しい図書館が開館"), subjects(article))
        server.clearRequests()
        for (i in 1..3) { article.mVerticalViewPager!!.setCurrentItem(i, false); Host.idle(300) }
        Host.waitUntil { article.mArticleVerticalPagerAdapter!!.count > 4 }
        assertTrue(server.requests().any { it.path == "/rss/news_2.xml" })
        // The served _2.xml rows follow, without the one already shown, and the second PR slot
        // takes row 4 once the list is long enough.
        assertEquals(listOf("国内の新しい交通計画が発表", "各地で桜が満開に", "PR:サンプル商事の新しい宅配サービス", "新しい図書館が開館",
            "PR:春の家電セールのお知らせ", "市民マラソンに1万人が参加", "地域の祭りが3年ぶりに開催"), subjects(article))
        assertEquals(7, article.mArticleVerticalPagerAdapter!!.count)
        assertTrue(article.mNextTextView!!.text.endsWith("春の家電セールのお知らせ"))
    }

    @Test
    fun offlinePagingReadsTheDatabaseInsteadOfTheFeed() {
        val first = Reader.main()
        Reader.switchMode(first)
        val article = Reader.tap(first, "国内の新しい交通計画が発表", ArticleActivity::class.java)
        val cm = article.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        server.clearRequests()
        for (i in 1..3) { article.mVerticalViewPager!!.setCurrentItem(i, false); Host.idle(300) }
        Host.idle(2000)
        // The database holds no rows past those shown, so the pages stay as they were.
        assertTrue(server.requests().none { it.path.startsWith("/rss/") })
        assertEquals(4, article.mArticleVerticalPagerAdapter!!.count)
        assertFalse(article.isFinishing)
    }
}
