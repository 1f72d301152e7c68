/*
 * Checks ArticleHtml.Builder and ArticleHtmlUtil against one fixed feed body from article(). That
 * body carries each marker the rewrite handles: a right-aligned author line, MEMBERS, a CAP…CAPEND
 * captioned image, a plain image, related-link and keyword headings, a table, an enlarge link and
 * AD_TAG. The tests pin what the rewrite keeps, what it moves into fields and what it replaces.
 * They also cover how the ad tag follows the stored advertising id, what PR and offline change,
 * and which template light and night mode pick.
 */
package jp.talvolix.android.NewsReader.article

import android.content.Context
import android.net.ConnectivityManager
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.model.ArticleHtml
import jp.talvolix.android.NewsReader.util.AppPreferences
import jp.talvolix.android.NewsReader.util.ArticleHtmlUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules the article page rests on: ArticleHtml's rewriting of the feed's body, and the templates. */
@RunWith(RobolectricTestRunner::class)
class ArticleHtmlTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    private fun article(pr: Boolean = false) = Article().apply {
        subject = "見出し"
        link = "https://www.news-one.example/articles/1.html"
        date = "2025-05-20T09:00:00+09:00"
        is_pr = pr
        encoded = "<p align=\"right\">[記者]</p>\n<!--MEMBERS-->\n" +
            "<!--CAP--><img src=\"https://img.example/a.jpg\" /><br /><small><b>写真A</b></small><!--CAPEND-->\n" +
            "<img src=\"https://img.example/Read.jpg\" />\n" +
            "<h4>関連リンク</h4>\n<ul><li>リンク</li></ul>\n" +
            "<h3>関連キーワード</h3>\n<h4>キーワード</h4>\n" +
            "<table><tr><td>1</td></tr></table>\n" +
            "<p><a href=\"l_a.jpg\">拡大</a></p>\n<!--AD_TAG-->\n"
    }

    /**
     * build fixes a text size of 18 and two colours. The size comes back as title 18, content 16
     * and date 14, two steps of 2 down.
     */
    private fun build(item: Article) = ArticleHtml.Builder().context(app).item(item).textSize(18)
        .borderColor("#111111").backColor("#222222").build()

    @Test
    fun bodyIsRewrittenForThePage() {
        // The ad tag is filled from the stored advertising id, so the id is set before build.
        AppPreferences(app).advertisingId = "ID-1"
        val html = build(article())
        // Only the CAP image is listed, keyed to its small-bold caption; the uncaptioned Read.jpg
        // image is not.
        assertEquals(listOf("https://img.example/a.jpg"), html.urls)
        assertEquals(mapOf("https://img.example/a.jpg" to "写真A"), html.captions)
        // The right-aligned paragraph becomes author and is removed from the body.
        assertEquals("[記者]", html.author)
        assertEquals("block", html.visible)
        assertEquals("会員限定記事", html.members)
        assertEquals("ニュースワン", html.provider)
        assertEquals(listOf("18", "16", "14"), listOf(html.titleFontSize, html.contentSize, html.dateSize))
        // Hours and minutes are not zero-padded: 09:00 reads as 9時0分.
        assertEquals("2025年5月20日 9時0分", html.dateTime)
        val body = html.article
        assertFalse(body.contains("[記者]"))
        assertFalse(body.contains("関連リンク") || body.contains("関連キーワード") || body.contains("キーワード"))
        // Tables are wrapped in a div with overflow auto, so a wide table scrolls inside it.
        assertTrue(body.contains("<div style=\"overflow: auto;\"><table>"))
        // Images load lazily: src is a blank asset, the real address sits in data-echo, and a
        // click handler is added.
        assertTrue(body.contains("<img src=\"file:///android_asset/blank.gif\" onClick=\"image_click(this);\" data-echo=\"https://img.example/a.jpg\""))
        // The 拡大 link opens the captioned image through onImageClick rather than following
        // l_a.jpg.
        assertTrue(body.contains("<a onClick=\"window.open.onImageClick('https://img.example/a.jpg');\" href=\"javascript:void(0);\">拡大</a>"))
        // AD_TAG becomes an ad_frame div holding the ad tag string, filled with the advertising id
        // and the package name.
        assertTrue(body.contains("<div class=\"ad_frame\">\n" + app.getString(R.string.article_html_article_ad_tag, "ID-1", "jp.talvolix.android.NewsReader") + "\n</div>"))
        assertFalse(body.contains("<!--AD_TAG-->"))
    }

    @Test
    fun adMarkerFollowsTheAdvertisingIdAndPrPagesGetTheLabel() {
        // An empty advertising id selects the opt-out variant of the tag, which is filled with the
        // package name alone.
        AppPreferences(app).advertisingId = ""
        assertTrue(build(article()).article.contains(app.getString(R.string.article_html_article_ad_tag_optout, "jp.talvolix.android.NewsReader")))
        val pr = build(article(pr = true))
        // A PR page shows the PR label in place of the date and has an empty link.
        assertEquals(app.getString(R.string.fragment_channel_adapter_pr), pr.dateTime)
        assertEquals("", pr.link)
        // PR images keep their own address.
        assertTrue(pr.article.contains("<img src=\"https://img.example/a.jpg\""))
    }

    @Test
    fun offlineBodyDropsImages() {
        // With no active network, the body is built with no img tags at all.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        assertFalse(build(article()).article.contains("<img"))
    }

    @Test
    fun lightTemplateFillsTheFields() {
        // The light template fills in the title, the border colour given to build, a white
        // background and the share link.
        val page = ArticleHtmlUtil.getInstance(app)!!.getHtml(build(article()))
        assertTrue(page.contains("<h1 class=\"title\">見出し</h1>"))
        assertTrue(page.contains("border-left: 4px solid #111111"))
        assertTrue(page.contains("background: #ffffff"))
        assertTrue(page.contains("<a href=\"itm://share/line\">"))
    }

    @Test
    @Config(qualifiers = "night")
    fun nightModeTakesTheDarkTemplate() {
        val page = ArticleHtmlUtil.getInstance(app)!!.getHtml(build(article()))
        assertTrue(page.contains("background: #1e1e1e"))
        assertTrue(page.contains("<h1 class=\"title\">見出し</h1>"))
    }
}
