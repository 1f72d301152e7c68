/*
 * Checks the rules underneath the main screen against the local feed server. These are how
 * UpdateTask diffs a new OPML against the stored one, how RssParser and OpmlUtil handle good,
 * empty and broken input, how ranking rows sharing a rank are ordered, and where PR rows land in a
 * page. MainScreen is closed before and after every test, so each one starts from a fresh
 * database. runUpdate runs one UpdateTask and blocks until its onFinish fires. serveOpml starts a
 * second server and sets the newsreader.opml.url property to its OPML, so an update reads a
 * changed OPML while the first server still serves the feeds.
 */
package jp.talvolix.android.NewsReader.main

import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.background.UpdateTask
import jp.talvolix.android.NewsReader.main.MainScreen.PR1
import jp.talvolix.android.NewsReader.main.MainScreen.app
import jp.talvolix.android.NewsReader.main.MainScreen.served
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.opml.OpmlUtil
import jp.talvolix.android.NewsReader.provider.ArticleHelper
import jp.talvolix.android.NewsReader.provider.RankingHelper
import jp.talvolix.android.NewsReader.rss.RssParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.FeedServer
import java.io.File
import java.nio.file.Files

/** The rules the main screen rests on: the OPML diff of an update, the feed and OPML parsers, the PR rows. */
@RunWith(RobolectricTestRunner::class)
class MainRulesTest {
    private lateinit var server: FeedServer
    /**
     * This is the served OPML template with {{BASE}} replaced by this server's address, read again
     * from disk on every access.
     */
    private val opml get() = File("stubs/feed/opml.xml").readText().replace("{{BASE}}", server.baseUrl())

    /**
     * Closing first also drops state left behind by an earlier test that failed.
     */
    @Before fun start() { MainScreen.close(); server = Host.startServer() }
    @After fun stop() { MainScreen.close(); server.stop() }

    private class Result(val loaded: Boolean, val added: List<String>)

    private fun runUpdate(): Result {
        var result: Result? = null
        /**
         * Only onFinish is recorded. The added names are copied so later changes to the task's
         * list cannot alter the result.
         */
        UpdateTask(app).setTaskListener(object : UpdateTask.TaskListener {
            override fun onStart(channelList: ArrayList<Channel>?) {}
            override fun onStartTask(taskNum: Int) {}
            override fun onProgress() {}
            override fun onError() {}
            override fun onCancel() = false
            override fun onFinish(isLoad: Boolean, showTutorial: Boolean, addChannelName: ArrayList<String>) {
                result = Result(isLoad, ArrayList(addChannelName))
            }
        }).execute()
        /**
         * check fails the test if waitUntil's default timeout passes before onFinish.
         */
        check(Host.waitUntil { result != null })
        return result!!
    }

    /**
     * Returns the subjects of the articles stored for a group, in the order findArticle returns
     * them.
     */
    private fun subjects(group: Int) = ArticleHelper.instance.findArticle(app, group.toString(), 0).map { it.subject }

    /** Serves [text] as the OPML from a second server. */
    private fun serveOpml(text: String): FeedServer {
        val dir = Files.createTempDirectory("opml").toFile()
        File(dir, "opml.xml").writeText(text)
        // The caller must stop the returned server; each use below does so in a finally block.
        return FeedServer(dir).also { System.setProperty("newsreader.opml.url", it.baseUrl() + "/opml.xml") }
    }

    @Test
    fun updateDiffsTheOpmlListingAddedAndClearingRemovedChannels() {
        // The first update takes the served OPML and stores each channel's feed.
        val first = runUpdate()
        assertTrue(first.loaded)
        assertEquals(emptyList<String>(), first.added) // nothing to compare on a first run
        assertEquals(served("life.xml"), subjects(3))
        // Channel 2 moves to another feed, channel 3 goes, channel 5 comes.
        val changed = opml.lines().filter { !it.contains("ID=\"3\"") }.joinToString("\n")
            .replace("rss/tech.xml", "rss/life.xml").replace("ID=\"4\" text=\"PR特集\" title=\"PR特集\"", "ID=\"5\" text=\"特集\" title=\"特集\"")
        val other = serveOpml(changed)
        try {
            val second = runUpdate()
            assertTrue(second.loaded)
            // Channel 2 is listed because its feed changed, and channel 5 because it is new.
            // Removed channels 3 and 4 are not listed; their groups are emptied instead.
            assertEquals(listOf("テクノロジー", "特集"), second.added)
            assertEquals(served("news.xml"), subjects(1))
            assertEquals(served("life.xml"), subjects(2))
            assertEquals(emptyList<String>(), subjects(3))
            assertEquals(emptyList<String>(), subjects(4))
            assertEquals(served("pr.xml"), subjects(5))
            val same = runUpdate() // the same OPML again: no change
            // An unchanged OPML reports loaded as false.
            assertFalse(same.loaded)
            assertEquals(emptyList<String>(), same.added)
        } finally {
            other.stop()
        }
        // An OPML whose outlines lack a required attribute is not taken: the stored one stays.
        val broken = serveOpml(changed.replace(" group_kind=\"news\"", ""))
        try {
            val third = runUpdate()
            assertEquals(emptyList<String>(), third.added)
            // The list is still the one from the second update: 1, 2, 5 and 99.
            assertEquals(listOf(1, 2, 5, 99), OpmlUtil(app).channels!!.map { it.id })
        } finally {
            broken.stop()
        }
    }

    @Test
    fun rssParserReadsTheServedFeedAndSurvivesEmptyOrBrokenDocuments() {
        val text = File("stubs/feed/rss/news.xml").readText().replace("{{BASE}}", server.baseUrl())
        val items = RssParser(0).parseRss(text)
        assertEquals(served("news.xml"), items.map { it.subject })
        // Ranks follow item order, counting from 0.
        assertEquals(listOf(0, 1, 2), items.map { it.rank })
        val a = items[0]
        assertEquals(server.baseUrl() + "/articles/2505/20/news101.html", a.link)
        assertEquals("【ニュース】国内の新しい交通計画が発表", a.title)
        assertEquals("ニュース編集部", a.creator)
        assertEquals("2025-05-20T09:00:00+09:00", a.date)
        assertEquals(server.baseUrl() + "/img/photo1.png", a.thumbnail)
        assertTrue(a.encoded.contains("記事番号は101"))
        // An empty text yields an empty list rather than an exception.
        assertEquals(emptyList<Article>(), RssParser(0).parseRss(""))
        // The last item is cut off before its creator, so only the two complete items come back.
        val cut = text.substring(0, text.indexOf("<dc:creator>", text.lastIndexOf("<item "))) // ends inside the third item
        assertEquals(served("news.xml").take(2), RssParser(0).parseRss(cut).map { it.subject })
        // RSS 2.0 items carry no attribute: the link comes from the <link> child.
        val plain = RssParser(0).parseRss(text.replace(Regex("<item [^>]*>"), "<item>"))
        assertEquals(served("news.xml"), plain.map { it.subject })
        assertEquals(a.link, plain[0].link)
    }

    @Test
    fun anUnknownGroupKindAndABareHostAdAddressOpenTheMainScreenInTheBaseColours() {
        // ニュース has no theme colour, and no colour set is named "sports".
        val other = serveOpml(opml.replace("group_kind=\"news\"", "group_kind=\"sports\"")
            .replace(server.baseUrl() + "/ad/beacon.html", server.baseUrl() + "/"))
        try {
            // open() fails unless the screen settles with rows, so reaching the colour check shows
            // that neither value stopped the launch.
            val a = MainScreen.open().get()
            assertEquals(0xffbc2a22.toInt(), a.window.statusBarColor)
        } finally {
            other.stop()
        }
    }

    @Test
    fun rankingRowsSharingARankStayInDateOrder() {
        // A ranking feed broken off by a parse error leaves its articles at rank 0.
        val rows = (1..3).map { n ->
            Article().apply { link = "${server.baseUrl()}/articles/r$n.html"; title = "r$n"; subject = "r$n"; date = "2025-05-0${n}T09:00:00+09:00" }
        }
        // No rank is set on these rows, so the expected order rests on date alone, newest first:
        // r3, r2, r1.
        RankingHelper.instance!!.insert(app, ArrayList(rows), 1)
        assertEquals(listOf("r3", "r2", "r1"), RankingHelper.instance!!.findArticle(app, "1", 0).map { it.subject })
        // Lists look rows up by equals, which is false for null or another type.
        assertFalse(rows[0].equals(null))
        assertFalse(rows[0].equals(rows[0].link))
    }

    @Test
    fun opmlParserReadsTheServedOpmlAndRejectsEmptyOrIncompleteOnes() {
        val util = OpmlUtil(app)
        // saveChannelList parses and stores the text; channels and channelHead read it back.
        util.saveChannelList(opml)
        val channels = util.channels!!
        assertEquals(listOf(1, 2, 3, 4, 99), channels.map { it.id })
        assertEquals(listOf("ニュース", "テクノロジー", "ライフ", "PR特集", "クリップ"), channels.map { it.title })
        assertEquals(listOf(false, false, false, true, false), channels.map { it.pr })
        assertEquals(server.baseUrl() + "/rss/tech.xml", channels[1].xmlUrl)
        assertEquals(server.baseUrl() + "/img/header.png", channels[3].headerImageUrl)
        val head = util.channelHead!!
        assertEquals(server.baseUrl() + "/ad/ktb.html", head.adPlusKTBUrl)
        assertTrue(head.isAltetraEnabled)
        // Empty or cut-off OPML text leaves channels null.
        util.saveChannelList("")
        assertNull(util.channels)
        util.saveChannelList("<opml><body><outline ID=\"1\"")
        assertNull(util.channels)
        util.saveChannelList(opml.replace(" sc_category_id=\"life\"", ""))
        // With that attribute removed from the life outline, only channel 99 is kept and
        // channelHead becomes null.
        assertEquals(listOf(99), util.channels!!.map { it.id })
        assertNull(util.channelHead)
    }

    @Test
    fun prRowsGoToTheSecondFourthAndSixthPlacesWhenTheListIsLongEnough() {
        val a = MainScreen.open().get()
        val older = (1..5).map { n ->
            Article().apply { link = "${server.baseUrl()}/articles/old$n.html"; title = "old $n"; subject = "old $n"; date = "2025-05-0${n}T09:00:00+09:00" }
        }
        // Five older dated articles make channel 1's date-mode list long enough for PR rows at
        // places 2, 4 and 6.
        ArticleHelper.instance.insert(a, ArrayList(older), 1)
        // Group 1 gets PR number 3 and group 2 gets PR number 2. Page 0 is then expected to show
        // PR1, PR2 and this PR3.
        for ((group, no) in listOf("1" to 3, "2" to 2)) {
            ArticleHelper.instance.updatePr(a, Article().apply {
                this.group = group; is_pr = true; pr_no = no; subject = "PR$no"; title = "PR$no"; link = "${server.baseUrl()}/pr$group$no.html"
            })
        }
        MainScreen.switchMode(a) // date mode: the lists are rebuilt from the database
        val page0 = MainScreen.articles(a)
        assertEquals(listOf(2, 4, 6), page0.indices.filter { page0[it].is_pr })
        assertEquals(listOf(PR1, MainScreen.PR2, "PR3"), page0.filter { it.is_pr }.map { it.subject })
        MainScreen.showPage(a, 1) // three articles: room for the first PR row only
        val page1 = MainScreen.articles(a)
        // The expected page 1 is the first two tech subjects, then PR1, then the third tech
        // subject.
        assertEquals(served("tech.xml").take(2) + PR1 + served("tech.xml")[2], page1.map { it.subject })
    }
}
