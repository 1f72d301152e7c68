/*
 * Builds analytics events and pushes them to the Altetra SDK: page views through sendPVEvent and
 * performance events through sendDMPEvent. Every page view starts from one base builder carrying
 * site, version, OS and app kind. After each page view its rnd is stored per PageKind in
 * lastEventStateRef, and later performance events of that kind send it as prnd, so no prnd goes
 * out for a kind until a page view of that kind has been sent. The companion's initializer
 * registers credentials on the SDK configuration when the class is first loaded.
 */
package jp.talvolix.android.NewsReader.tracker

import android.content.Context
import android.os.Build
import com.altetra.cxensesdk.CredentialsProvider
import com.altetra.cxensesdk.AltetraSdk
import com.altetra.cxensesdk.model.CustomParameter
import com.altetra.cxensesdk.model.PageViewEvent
import com.altetra.cxensesdk.model.PerformanceEvent
import com.altetra.cxensesdk.model.UserIdentity
import java.util.EnumMap
import java.util.concurrent.atomic.AtomicReference
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.model.ArticleHtml
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.util.AppPreferences

/**
 * Sends page-view and performance events through the Altetra SDK. Every send does nothing when
 * enabled is false.
 */
class CXHelper(private var context: Context?) {
    /**
     * Fixed at construction; while it is false, page views are still built but not pushed, and
     * performance events are not built at all.
     */
    private var enabled: Boolean = true

    enum class LeaveAction constructor(private val value: String) {
        DISAPPEAR("disappear"),
        SCROLL_NEXT("scroll next"),
        SCROLL_PREVIOUS("scroll previous"),
        TAP_NEXT("tap next");

        fun value() = value
    }

    /**
     * value defaults to the rate followed by " %", so D40 sends "40 %"; ONE_SCREEN and UNKNOWN
     * supply their own text.
     */
    enum class TrackingArea constructor(private val rate: Int, private val value: String = "$rate %") {
        D0(0),
        D20(20),
        D40(40),
        D60(60),
        D80(80),
        D100(100),
        ONE_SCREEN(101, "one screen"),
        UNKNOWN(-1, "unknown")
        ;

        fun value(): String {
            return value
        }

        companion object {
            /**
             * Negative rates give UNKNOWN and any rate of 1 or more gives D100, so 1.3 maps to
             * D100.
             */
            fun forScrollRate(scrollRate: Double): TrackingArea {
                return if (scrollRate < 0) {
                    UNKNOWN
                } else if (scrollRate >= 1) {
                    D100
                } else {
                    // Buckets of 20 %: scrollRate = 0.57 gives 57 / 20 = 2, which is D40. Below 1,
                    // index is at most 4, so the first five constants must stay in this order.
                    val index = (scrollRate * 100).toInt() / 20
                    if (index < values().size) values()[index] else UNKNOWN
                }
            }
        }
    }

    /**
     * value is sent as app_page_kind, and the enum itself keys the stored rnd for each kind.
     */
    enum class PageKind constructor(private val value: String) {
        APP_LAUNCH("app_launch"),
        INDEX("index"),
        ARTICLE("article"),
        EXP_IMG("exp_img");

        fun value(): String {
            return value
        }
    }

    init {
        // A null context throws here; DEBUG is a constant false, so enabled follows the preference
        // alone.
        this.enabled = !DEBUG && AppPreferences(context!!).isAltetraEnabled
    }

    /**
     * location must not be null, or the !! throws before any event is built.
     */
    private fun newPageViewEventBuilder(location: String?): PageViewEvent.Builder {
        return PageViewEvent.Builder(SITE_ID)
                .setLocation(location!!)
                .addCustomParameter("app_version", APP_VERSION)
                .addCustomParameter("app_os_version", OS_VERSION)
                .addCustomParameter("app_kind", APP_KIND)
    }

    /**
     * A null type is sent as "unknown".
     */
    fun trackAppLaunch(type: String?) {
        val event = newPageViewEventBuilder(APP_LAUNCH_PSEUDO_URL)
                .addCustomParameter("app_launch_type", type ?: "unknown")
                .build()
        sendPVEvent(event, PageKind.APP_LAUNCH)
    }

    fun trackShowIndex(category: Channel, indexType: String?) {
        val xmlUrl = category.xmlUrl
        // クリップ一覧は XML の URL を持たないため擬似 URL を使う
        trackShowIndex(category.sc_category_id, if (xmlUrl.isEmpty()) CLIP_CHANNEL_PSEUDO_URL else xmlUrl, indexType)
    }

    private fun trackShowIndex(categoryId: String?, xmlUrl: String?, indexType: String?) {
        val event = newPageViewEventBuilder(xmlUrl, PageKind.INDEX, indexType, categoryId).build()
        sendPVEvent(event, PageKind.INDEX)
    }

    fun trackShowCoupons() {
        val params = HashMap<String, String?>()
        params["app_action_name"] = "it_coupon"
        sendDMPEvent("app-action", params, PageKind.INDEX)
    }

    /**
     * A negative fromIndex leaves out app_from_index; a null context throws at isIncludingAd.
     */
    fun trackShowArticle(article: Article, category: Channel, fromIndex: Int, indexType: String?) {
        val categoryId = category.sc_category_id
        val isMemberOnly = ArticleHtml.isMemberOnly(article, context)
        val isIncludingAd = ArticleHtml.isIncludingAd(article, context!!)
        val builder = newPageViewEventBuilder(article.link, PageKind.ARTICLE, indexType, categoryId)
                .addCustomParameter("app_including_ad", isIncludingAd.toString())
                .addCustomParameter("app_member_only", isMemberOnly.toString())
        if (fromIndex >= 0) {
            builder.addCustomParameter("app_from_index", fromIndex.toString())
        }
        val event = builder.build()
        sendPVEvent(event, PageKind.ARTICLE)
    }

    /**
     * Needs a non-null article and context. It is sent under ARTICLE, so it carries the rnd of the
     * latest article page view as prnd.
     */
    fun trackLeave(action: LeaveAction, area: TrackingArea, article: Article?) {
        val isIncludingAd = ArticleHtml.isIncludingAd(article!!, context!!)
        val isMemberOnly = ArticleHtml.isMemberOnly(article, context)
        val params = HashMap<String, String?>()
        params["app_leave_action"] = action.value()
        params["app_area"] = area.value()
        params["app_including_ad"] = isIncludingAd.toString()
        params["app_member_only"] = isMemberOnly.toString()
        sendDMPEvent("app-performance", params, PageKind.ARTICLE)
    }

    fun trackClip(article: Article, pageKind: PageKind?) {
        trackAction("it_clip", article, pageKind)
    }

    /**
     * A null article sends nothing.
     */
    fun trackArticleAction(action: String?, article: Article?) {
        if (article == null) {
            return
        }
        trackAction(action, article, PageKind.ARTICLE)
    }

    /**
     * Without a categoryId no event is built or sent.
     */
    fun trackShowImage(url: String?, categoryId: String?, indexType: String?) {
        val event: PageViewEvent? = categoryId?.let { category ->
            newPageViewEventBuilder(url, PageKind.EXP_IMG, indexType, category).build()
        }

        if (event != null) {
            sendPVEvent(event, PageKind.EXP_IMG)
        }
    }

    private fun trackAction(action: String?, article: Article, pageKind: PageKind?) {
        val params = HashMap<String, String?>()
        params["app_action_name"] = action
        params["app_article_id"] = article.articleId
        sendDMPEvent("app-action", params, pageKind)
    }

    private fun newPageViewEventBuilder(location: String?, pageKind: PageKind, indexType: String?,
                                        categoryId: String?): PageViewEvent.Builder {
        // A null indexType throws here, before the channel is added.
        return newPageViewEventBuilder(location)
                .addCustomParameter("app_page_kind", pageKind.value())
                .addCustomParameter("app_index_type", indexType!!)
                .addCustomParameter("app_channel", categoryId)
    }

    /**
     * Builds one performance event from params; entries whose value is null are left out, so an
     * article without an id sends only app_action_name.
     */
    private fun sendDMPEvent(name: String, params: Map<String, String?>, pageKind: PageKind?) {
        if (!this.enabled) {
            return
        }

        val userId = AltetraSdk.getInstance().defaultUserId
        // With no default user id the event goes out with an empty identity list.
        val userIdentities = if (userId != null)
            listOf(UserIdentity(userId, "cx"))
        else
            emptyList()

        // prnd is set only when a page view of pageKind has already been stored; otherwise the
        // event has none.
        val builder = PerformanceEvent.Builder(
                userIdentities,
                SITE_ID,
                EVENT_ORIGIN,
                name)

        // prnd
        lastEventStateRef.get().rndByPageKind[pageKind]?.let { prnd ->
            builder.setPrnd(prnd)
        }

        val customParams = params.entries.fold(mutableListOf<CustomParameter>()) {acc, param ->
            param.value?.let { acc.add(CustomParameter(param.key, it)) }
            acc
        }

        builder.addCustomParameters(customParams)
        builder.setOrigin(EVENT_ORIGIN)

        val event = builder.build()
        AltetraSdk.getInstance().pushEvents(event)
    }

    /**
     * Pushes first, then records this event's rnd for pageKind; a null rnd makes the !! throw
     * after the push.
     */
    private fun sendPVEvent(event: PageViewEvent, pageKind: PageKind) {
        when {
            !this.enabled -> return
            else -> {
                AltetraSdk.getInstance().pushEvents(event)
                // prnd の状態を更新する
                lastEventStateRef.run {
                    val state = get()
                    val rnd = event.rnd!!
                    // 直近の該当 PageViewKind の PRND を置き換えて新しいマップを作る
                    val rndByPageKind = EnumMap<PageKind, String>(PageKind::class.java)
                    rndByPageKind.putAll(state.rndByPageKind)
                    rndByPageKind[pageKind] = rnd

                    set(LastEventState(rndByPageKind))
                }
            }
        }
    }

    /**
     * Immutable snapshot that sendPVEvent replaces rather than changes, so a holder of an older
     * state sees a fixed map; it starts empty.
     */
    class LastEventState(val rndByPageKind: Map<PageKind, String> = emptyMap())

    companion object {
        private val APP_VERSION = "3.17.1 (170)"
        private val OS_VERSION = "Android " + Build.VERSION.RELEASE

        private const val DEBUG = false

        private const val SITE_ID = "YOUR_ALTETRA_SITE_ID"
        private const val APP_KIND = "newsreader-android"

        private const val APP_LAUNCH_PSEUDO_URL = "https://ipn.newsreader.example/targa/altetra/launch_newsreader_android"
        private const val CLIP_CHANNEL_PSEUDO_URL = "http://ipn.newsreader.example/targa/altetra/it_clip.xml"
        private const val EVENT_ORIGIN = "nr-app-newsreader-android"

        private const val USERNAME = "altetra-user@newsreader.example"
        private const val API_KEY = "YOUR_ALTETRA_API_KEY"

        /**
         * Shared by every CXHelper, so prnd links events sent through different instances.
         */
        private val lastEventStateRef = AtomicReference(
                LastEventState())

        init {
            val config = AltetraSdk.getInstance().configuration
            config.setCredentialsProvider(object : CredentialsProvider {
                override fun getUsername(): String {
                    return USERNAME
                }

                override fun getApiKey(): String {
                    return API_KEY
                }
            })
        }
    }
}
