/*
 * Holds one news item or ad as a mutable, serializable record that is filled in one of three ways:
 * setCursor reads a database row, setMessagePlus copies a MessagePlus ad, and convert copies a
 * Clip. Equality treats two records as the same item when either the id or the link matches.
 * compareTo only reports whether the displayed content differs (-1) or matches (0), so it is a
 * change check rather than an ordering. rankScore combines the item's age in days with its rank.
 */
package jp.talvolix.android.NewsReader.model

import android.database.Cursor
import jp.talvolix.android.NewsReader.ad.MessagePlus
import jp.talvolix.android.NewsReader.util.AppUtil
import java.io.Serializable
import java.util.Date
import java.util.regex.Pattern

/**
 * 記事データを格納するコンテナクラス
 */
class Article
/**
 * デフォルトコンストラクタ
 */
    : Serializable, Comparable<Article> {
    /**
     * 記事IDを格納する変数
     */
    @JvmField
    var id = ""
    /**
     * 分類グループを返す。
     *
     * @return 分類グループ
     */
    /**
     * 分類グループを設定する。
     *
     * @param group 分類グループ
     */
    /**
     * 分類グループ
     */
    var group = ""
    /**
     * 見出し
     */
    @JvmField
    var title = ""
    /**
     * URL
     */
    @JvmField
    var link = ""
    /**
     * 画像URL
     */
    @JvmField
    var thumbnail = ""
    /**
     * 240 x 240画像URL
     */
    @JvmField
    var thumbnail_240 = ""
    /**
     * 概要
     */
    @JvmField
    var description = ""
    /**
     * 見出しの本文
     */
    @JvmField
    var subject = ""
    /**
     * 見出し執筆者
     */
    @JvmField
    var creator = ""
    /**
     * 記事のHTMLコンテンツ
     */
    @JvmField
    var encoded = ""
    /**
     * 日時
     */
    @JvmField
    var date = ""
    /**
     * 記事のカテゴリ
     */
    @JvmField
    var category = ""
    /**
     * 既読フラグ
     */
    @JvmField
    var is_read = false
    /**
     * プライベートマーケットフラグ
     */
    @JvmField
    var is_pr = false
    /**
     * 順位を返す。
     *
     * @return 順位
     */
    /**
     * 順位を設定する。
     *
     * @param rank 順位
     */
    /**
     * 順位
     */
    var rank = 0
    /**
     * PR順位
     */
    @JvmField
    var pr_no = 0
    /**
     * クリップ済みフラグを返す。
     *
     * @return クリップ済みフラグ
     */
    /**
     * クリップ済みフラグを設定する。
     *
     * @param isClipped クリップ済みフラグ
     */
    /**
     * クリップ済みフラグ
     */
    var isClipped = false

    /**
     * Articleオブジェクトとの等値判定をする。
     *
     * @return 等しければtrue
     */
    override fun equals(other: Any?): Boolean {
        // Any object that is not an Article, including null, is never equal.
        val article = other as? Article ?: return false
        // Either key is enough, so an ad built by setMessagePlus that keeps an existing id equals
        // any article sharing that id, even with a different link.
        return this === other || this.id == article.id || this.link == article.link
    }

    /**
     * 記事の本体のURLから記事IDを抜き出す。
     *
     * @return 抜き出した記事ID
     */
    val articleId: String?
        get() {
            // Captures four digits, two digits and "news" plus digits as slash-separated segments
            // just before ".html", with any http or https prefix in front.
            val p = Pattern.compile("https?:.*/(\\d{4}/\\d{2}/news\\d+)\\.html")
            val m = p.matcher(this.link)
            // find() accepts a match anywhere in the link, and the greedy ".*" lets the capture
            // start at the last slash that fits; a link without this shape gives null.
            return if (m.find()) {
                m.group(1)
            } else null
        }

    /**
     * 副見出しを返す。
     *
     * @return 副見出し
     */
    val subtitle: String
        get() {
            // Only text before a subject found after the start counts: subject at index 0
            // (including an empty subject) or not found (-1) both give "". For example, title
            // "Sports: Win" with subject "Win" gives index 8 and returns "Sports: ".
            val index = this.title.indexOf(this.subject)
            return if (index > 0) {
                this.title.substring(0, index)
            } else {
                ""
            }
        }

    /**
     * カーソルからこのArticleオブジェクトを初期化する。
     *
     * @param cursor カーソル
     * @return このArticleオブジェクト
     */
    fun setCursor(cursor: Cursor): Article {
        // Columns are looked up by name, so the query must select every column read here; the
        // numeric _id and group_id become decimal strings.
        this.id = cursor.getLong(cursor.getColumnIndex("_id")).toString()
        this.group = cursor.getLong(cursor.getColumnIndex("group_id")).toString()
        this.title = cursor.getString(cursor.getColumnIndex("title"))
        this.link = cursor.getString(cursor.getColumnIndex("link"))
        this.description = cursor.getString(cursor.getColumnIndex("description"))
        // A NULL thumbnail column becomes "" here, and the value is read twice: once for the check
        // and once for the assignment.
        this.thumbnail = if (null != cursor.getString(cursor.getColumnIndex("thumbnail")))
            cursor.getString(cursor.getColumnIndex("thumbnail"))
        else
            ""
        this.thumbnail_240 = if (null != cursor.getString(cursor.getColumnIndex("thumbnail_240")))
            cursor.getString(cursor.getColumnIndex("thumbnail_240"))
        else
            ""
        this.subject = cursor.getString(cursor.getColumnIndex("subject"))
        this.creator = cursor.getString(cursor.getColumnIndex("creator"))
        this.encoded = cursor.getString(cursor.getColumnIndex("encoded"))
        this.date = cursor.getString(cursor.getColumnIndex("date"))
        this.category = cursor.getString(cursor.getColumnIndex("category"))
        // Flags are true only when the column text is exactly "1"; any other text gives false.
        this.is_read = "1" == cursor.getString(cursor.getColumnIndex("is_read"))
        this.is_pr = "1" == cursor.getString(cursor.getColumnIndex("is_pr"))
        this.rank = cursor.getInt(cursor.getColumnIndex("rank"))
        this.pr_no = cursor.getInt(cursor.getColumnIndex("pr_no"))
        // Returning this lets a new Article be created and filled in one expression.
        return this
    }

    /**
     * MessagePlus 出自のパラメータを設定する。
     *
     * @param messagePlus MessagePlus インスタンス
     * @param group       カテゴリID
     * @param pr_no       プライベートマーケット順位
     */
    fun setMessagePlus(messagePlus: MessagePlus, group: String, pr_no: Int): Article {
        // id and thumbnail_240 are not touched, so they keep whatever the object already held.
        this.group = group
        this.title = messagePlus.adTitle
        this.link = messagePlus.adLink
        this.description = messagePlus.adAbstract
        this.thumbnail = messagePlus.adThumbnail
        // Because subject equals title, subtitle finds it at index 0 and returns "".
        this.subject = this.title
        this.creator = ""
        this.encoded = messagePlus.adBody
        this.date = ""
        // The ad type goes into category, which compareTo checks against MessagePlus.AD_TYPE_DP to
        // decide whether encoded differences are ignored.
        this.category = messagePlus.adtype
        this.is_read = false
        // Marks the item as an unread PR entry with rank 0, so only pr_no tells such entries apart
        // in compareTo.
        this.is_pr = true
        this.rank = 0
        this.pr_no = pr_no
        return this
    }

    /**
     * 他のArticleオブジェクトと比較する。
     *
     * @param other 比較対象
     * @return 異なれば-1、同じなら0
     */
    override fun compareTo(other: Article): Int =
            // 並び替えと既読は除外。
            if (this.title != other.title)
                -1
            else if (this.link != other.link)
                -1
            else if (this.thumbnail != other.thumbnail)
                -1
            else if (this.thumbnail_240 != other.thumbnail_240)
                -1
            else if (this.description != other.description)
                -1
            else if (this.subject != other.subject)
                -1
            else if (this.creator != other.creator)
                -1
            else if (this.encoded != other.encoded && this.category != MessagePlus.AD_TYPE_DP)
                // category が MessagePlus.AD_TYPE_DP の場合は encoded の差異を無視する
                -1
            else if (this.date != other.date)
                -1
            else if (this.category != other.category)
                -1
            else if (this.is_pr != other.is_pr)
                -1
            else if (this.group != other.group)
                -1
            else
                if (this.pr_no != other.pr_no)
                    -1
                else
                    0

    /**
     * スコアを返す。
     *
     * @return スコア
     */
    val rankScore: Double
        get() {
            // 経過日数
            val diff = (Date().time - AppUtil.getDateList(this.date).timeInMillis).toDouble() / 24 / 60 / 60 / 1000
            // diff is the time since the parsed date in milliseconds, divided down to fractional
            // days; age is squared and rank is weighted by RANK_FACTOR. For example, 1.5 days old
            // with rank 3 gives 2.25 + 6.0 = 8.25.
            return diff * diff + RANK_FACTOR * rank
        }

    // RANK_FACTOR weights rank in rankScore, and PR_NO_0 through PR_NO_3 name the four ad position
    // values stored in pr_no.
    companion object {
        /**
         * シリアルバージョンUID
         */
        private const val serialVersionUID = 1L

        /**
         * ランク計算に使う定数
         */
        private const val RANK_FACTOR = 2.0

        /**
         * プライベートマーケット順位が0の広告ポジションID
         */
        const val PR_NO_0 = 0

        /**
         * プライベートマーケット順位が1の広告ポジションID
         */
        const val PR_NO_1 = 1

        /**
         * プライベートマーケット順位が2の広告ポジションID
         */
        const val PR_NO_2 = 2

        /**
         * プライベートマーケット順位が3の広告ポジションID
         */
        const val PR_NO_3 = 3

        /**
         * クリップの記事を返すメソッド
         *
         * @param clip クリップデータ
         * @return クリップ記事
         */
        @JvmStatic
        fun convert(clip: Clip): Article {
            // Only the text fields copied below come from the clip; thumbnail_240, is_read, is_pr,
            // rank, pr_no and isClipped keep their defaults (empty, false or 0).
            val article = Article()
            // The clip's _id becomes the article id, so equals matches this copy against a stored
            // article with the same id or link.
            article.id = clip._id
            article.group = clip.group
            article.title = clip.title
            article.link = clip.link
            article.thumbnail = clip.thumbnail
            article.description = clip.description
            article.subject = clip.subject
            article.creator = clip.creator
            article.encoded = clip.encoded
            article.date = clip.date
            article.category = clip.category
            return article
        }
    }
}
