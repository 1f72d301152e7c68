/*
 * Covers reading an article opened from the main screen's lists: the shown HTML, the read flag in
 * the database, the swipe that closes the screen, the back bar on the last page, and which
 * activity a ranking or clip row starts. The article screen sets RESULT_OK with an INTENT_POSITION
 * extra. That result is handed back to the main screen by hand through receiveResult, because
 * Reader.tap runs the article's controller separately. Tests that call switchMode read the
 * new-arrivals list; the ranking test skips it and taps a row of the first mode.
 */
package jp.talvolix.android.NewsReader.article

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import jp.talvolix.android.NewsReader.ArticleActivity
import jp.talvolix.android.NewsReader.ClipArticleActivity
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.RankingArticleActivity
import jp.talvolix.android.NewsReader.provider.ArticleHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FeedServer

/** J13: reading, opened from a list row of the main screen. */
@RunWith(RobolectricTestRunner::class)
class ArticleReadTest {
    private lateinit var server: FeedServer

    @Before fun start() { server = Host.startServer() }
    @After fun stop() { server.stop(); Reader.reset() }

    @Test
    fun tappedRowShowsItsPageMarksItReadAndSwipeRightReturnsThePosition() {
        val first = Reader.main()
        Reader.switchMode(first)
        val article = Reader.tap(first, "各地で桜が満開に", ArticleActivity::class.java)
        val html = Reader.html(article)
        assertTrue(html.contains("<h1 class=\"title\">各地で桜が満開に</h1>"))
        assertTrue(html.contains("記事番号は102です"))
        val app = RuntimeEnvironment.getApplication()
        // The database row, and not only the screen, is marked read once the page shows.
        assertTrue(ArticleHelper.instance.findArticle(app, "1", 0).first { it.subject == "各地で桜が満開に" }.is_read)
        // The next bar names the following row, a PR slot, with the PR prefix.
        assertEquals("【PR】サンプル商事の新しい宅配サービス", article.mNextTextView!!.text.toString())

        val page = Reader.page(article)
        // onDocumentReady is called by hand, as the page's script would call it, before any touch
        // events are sent.
        page.onDocumentReady()
        Host.idle(300)
        // A down, then a move 390px to the right and 10px down within 50ms, counts as a right
        // swipe that finishes the screen.
        val t = SystemClock.uptimeMillis()
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 300f, 0))
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 400f, 310f, 0))
        assertTrue(article.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(article).resultCode)
        // 1 is the tapped row's index in the list handed over.
        assertEquals(1, shadowOf(article).resultIntent.getIntExtra("INTENT_POSITION", -1))
        // The list takes the position and the read state back.
        Reader.lastController!!.pause().stop().destroy()
        // receiveResult takes the intent that started the article, so it can match the result to
        // that request.
        shadowOf(first).receiveResult(Reader.lastIntent, Activity.RESULT_OK, shadowOf(article).resultIntent)
        Host.idle(1000)
        val row = Reader.row(first, "各地で桜が満開に")
        assertTrue(row.is_read)
    }

    @Test
    fun lastPageShowsTheBackBarAndItsNextButtonReturnsToTheList() {
        val first = Reader.main()
        Reader.switchMode(first)
        val article = Reader.tap(first, "新しい図書館が開館", ArticleActivity::class.java)
        // The last row has no next article, so the back bar shows.
        assertEquals(View.VISIBLE, article.findViewById<View>(R.id.activity_article_back).visibility)
        article.findViewById<View>(R.id.activity_article_next_button).performClick()
        assertTrue(article.isFinishing)
        // Position 3, the last row, is handed back.
        assertEquals(3, shadowOf(article).resultIntent.getIntExtra("INTENT_POSITION", -1))
    }

    @Test
    fun rankingRowOpensTheRankingScreen() {
        val first = Reader.main()
        // No mode switch here: the first mode is ranking, and its rows start
        // RankingArticleActivity.
        val article = Reader.tap(first, "市民マラソンに1万人が参加", RankingArticleActivity::class.java)
        assertTrue(Reader.html(article).contains("記事番号は104です"))
    }

    @Test
    fun clipTabRowOpensTheClipScreen() {
        val first = Reader.main()
        Reader.switchMode(first)
        val article = Reader.tap(first, "各地で桜が満開に", ArticleActivity::class.java)
        // Clipping the article gives the clip tab a row to tap.
        shadowOf(article).clickMenuItem(R.id.menu_share_provider_clip)
        article.onBackPressed()
        Host.idle(1000)
        // Tab 4 is the clip list.
        Reader.tab(first, 4)
        val clip = Reader.tap(first, "各地で桜が満開に", ClipArticleActivity::class.java)
        // The clip screen shows the same article body.
        assertTrue(Reader.html(clip).contains("記事番号は102です"))
    }
}
