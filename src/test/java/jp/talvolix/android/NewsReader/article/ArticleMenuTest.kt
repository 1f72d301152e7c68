/*
 * Drives the article screen's options menu through Robolectric's clickMenuItem: the clip toggle,
 * the copy-URL and share items, and the text-size popup. Each test opens a row of the new-arrivals
 * list through open, so the order of that list fixes which pager position holds which article. The
 * clip test depends on the item acting as a toggle, so two clicks leave nothing clipped. The
 * text-size test counts the pager's children before the change and compares the count afterwards.
 */
package jp.talvolix.android.NewsReader.article

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.SeekBar
import jp.talvolix.android.NewsReader.ArticleActivity
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.provider.ClipHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.FeedServer

/** J15: the article screen's menu. */
@RunWith(RobolectricTestRunner::class)
class ArticleMenuTest {
    private lateinit var server: FeedServer

    @Before fun start() { server = Host.startServer() }
    @After fun stop() { server.stop(); Reader.reset() }

    private fun open(subject: String): ArticleActivity {
        val first = Reader.main()
        Reader.switchMode(first)
        return Reader.tap(first, subject, ArticleActivity::class.java)
    }

    @Test
    fun clipStoresTheArticleAndAgainRemovesIt() {
        val article = open("各地で桜が満開に")
        // The tapped row is index 1 of the list handed over, after the transport story, so this is
        // the article on screen.
        val shown = article.mArticles!![1]
        shadowOf(article).clickMenuItem(R.id.menu_share_provider_clip)
        assertTrue(ClipHelper.isClipped(article, shown))
        // A total of 1 shows that the clip store held nothing else for this test.
        assertEquals(1, ClipHelper.getTotalCount(article))
        // The same item a second time removes the clip instead of adding a duplicate.
        shadowOf(article).clickMenuItem(R.id.menu_share_provider_clip)
        assertFalse(ClipHelper.isClipped(article, shown))
    }

    @Test
    fun copyUrlPutsTheLinkOnTheClipboardAndShareSendsTitleAndLink() {
        val article = open("各地で桜が満開に")
        val link = server.baseUrl() + "/articles/2505/19/news102.html"
        shadowOf(article).clickMenuItem(R.id.menu_share_provider_copy_url)
        // The clipboard's first item holds the article link as plain text.
        val clip = (article.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())
        assertEquals(article.getString(R.string.article_url_copy_message), ShadowToast.getTextOfLatestToast())

        shadowOf(article).clickMenuItem(R.id.menu_share_provider_share)
        val share = shadowOf(article).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // Share sends the subject and the link, separated by one newline.
        assertEquals("各地で桜が満開に\n$link", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun textSizeRerendersTheShownAndNeighbouringPagesAndAddsNoPage() {
        // This is the last row of the list, so the shown page has a previous neighbour but no next
        // one.
        val article = open("新しい図書館が開館")
        val pager = article.mVerticalViewPager!!
        // Counted before the size change, so the later check can show that no page was added.
        val pages = pager.childCount
        shadowOf(article).clickMenuItem(R.id.menu_share_provider_textsize)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // Setting the progress fires the seek bar's listener; a progress of 12 gives the 22px font
        // size asserted below.
        popup.contentView.findViewById<SeekBar>(R.id.popup_window_textsize_seekbar).progress = 12
        Host.idle(500)
        // Position 3 is the shown page, and its HTML is reloaded at the new size.
        assertTrue(Reader.html(article, 3).contains("font-size: 22px"))
        // The last page has no next neighbour: no page is built past the end.
        assertEquals(pages, pager.childCount)
        // Pages built later take the new size.
        pager.setCurrentItem(1, false)
        // The idle lets the pager build page 1 and load its HTML before that HTML is read.
        Host.idle(500)
        assertTrue(Reader.html(article, 1).contains("font-size: 22px"))
    }
}
