package jp.talvolix.android.NewsReader.article

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import jp.talvolix.android.NewsReader.ArticleActivity
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.util.AppUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.FeedServer

/** J17: the image viewer. */
@RunWith(RobolectricTestRunner::class)
class ArticleImageTest {
    private lateinit var server: FeedServer

    @Before fun start() { server = Host.startServer() }
    @After fun stop() { server.stop(); Reader.reset() }

    @Test
    fun tappedImageOpensTheViewerWithItsCaptionAndCloseHidesIt() {
        val first = Reader.main()
        Reader.switchMode(first)
        val article = Reader.tap(first, "各地で桜が満開に", ArticleActivity::class.java)
        val layout = article.findViewById<View>(R.id.activity_article_image_layout)
        // The page's script calls this with the image's address once the image is shown; the
        // blank placeholder opens nothing.
        Reader.page(article).onImageClick("file:///android_asset/blank.gif")
        Host.idle(1500)
        assertEquals(View.GONE, layout.visibility)
        val image = server.baseUrl() + "/img/photo2.png"
        Reader.page(article).onImageClick(image)
        Host.idle(1500)
        assertEquals(View.VISIBLE, layout.visibility)
        assertEquals(1, article.findViewById<ViewPager>(R.id.fragment_image_pager).adapter!!.count)
        assertEquals("写真: 各地で桜が満開に", article.findViewById<TextView>(R.id.caption).text.toString())
        assertEquals(View.VISIBLE, article.findViewById<View>(R.id.caption_back).visibility)
        article.findViewById<View>(R.id.fragment_image_close).performClick()
        Host.idle(1500)
        assertEquals(View.GONE, layout.visibility)
        // The viewer asks first for the large version, the file name with "l_" before it.
        assertTrue(server.requests().any { it.path == "/img/l_photo2.png" })
        // A query string or parentheses in the address are taken as they are.
        val odd = server.baseUrl() + "/img/photo(2).png?w=640"
        assertEquals(server.baseUrl() + "/img/l_photo(2).png?w=640", AppUtil.getLargeImage(odd))
    }
}
