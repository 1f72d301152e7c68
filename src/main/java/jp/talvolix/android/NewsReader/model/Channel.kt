package jp.talvolix.android.NewsReader.model

import android.graphics.Color
import jp.talvolix.android.NewsReader.util.AppValue
import jp.talvolix.android.NewsReader.util.ColorCode
import java.io.Serializable
import java.util.regex.Pattern

/**
 * 記事群データを格納するコンテナクラス
 */
class Channel : Serializable {
    /**
     * チャンネルIDを返す。
     *
     * @return チャンネルID
     */
    /**
     * チャンネルIDを格納する変数
     */
    var id: Int = 0
    /**
     * プレーンテキストの見出しを返す。
     *
     * @return プレーンテキストの見出し
     */
    /**
     * プレーンテキストの見出しを設定する。
     *
     * @param text プレーンテキストの見出し
     */
    /**
     * プレーンテキストの見出し
     */
    var text = ""
    /**
     * HTMLの見出しを返す。
     *
     * @return HTMLの見出し
     */
    /**
     * HTMLの見出しを設定する。
     *
     * @param title HTMLの見出し
     */
    /**
     * HTMLの見出し
     */
    var title = ""
    /**
     * プライベートマーケットの表示フラグを返す。
     *
     * @return プライベートマーケットの表示フラグ
     */
    /**
     * プライベートマーケットの表示フラグを設定する。
     *
     * @param pr プライベートマーケットの表示フラグ
     */
    /**
     * プライベートマーケットの表示フラグ
     */
    @get:JvmName("isPr")
    var pr: Boolean = false
    /**
     * チャンネルの種類を返す。
     *
     * @return チャンネルの種類
     */
    /**
     * チャンネルの種類を設定する。
     *
     * @param type チャンネルの種類
     */
    /**
     * チャンネルの種類
     */
    var type = ""
    /**
     * XMLのURLを返す。
     *
     * @return XMLのURL
     */
    /**
     * XMLのURLを設定する。
     *
     * @param xmlUrl XMLのURL
     */
    /**
     * XMLのURL
     */
    var xmlUrl = ""
    /**
     * HTMLのURLを返す。
     *
     * @return HTMLのURL
     */
    /**
     * HTMLのURLを設定する。
     *
     * @param htmlUrl HTMLのURL
     */
    /**
     * HTMLのURL
     */
    var htmlUrl = ""
    /**
     * 広告の引数に使う記事IDを返す。
     *
     * @return 広告の引数に使う記事ID
     */
    /**
     * 広告の引数に使う記事IDを設定する。
     *
     * @param sc_category_id 広告の引数に使う記事ID
     */
    /**
     * 広告の引数に使う記事ID
     */
    var sc_category_id = ""
    /**
     * チャンネルのグループ名を返す。
     *
     * @return チャンネルのグループ名
     */
    /**
     * チャンネルのグループ名を設定する。
     *
     * @param group_kind チャンネルのグループ名
     */
    /**
     * チャンネルのグループ名
     */
    var group_kind = ""
    /**
     * メッセージプラスのURLを返す。
     *
     * @return メッセージプラスのURL
     */
    /**
     * メッセージプラスのURLを設定する。
     *
     * @param message_plus_url メッセージプラスのURL
     */
    /**
     * メッセージプラスのURL
     */
    var message_plus_url = ""
    /**
     * メッセージプラス(ad2)のURLを設定する。
     *
     * @param url メッセージプラス(ad2)のURL
     */
    /**
     * メッセージプラス(ad2)のURL
     */
    var message_plus_url2 = ""
    /**
     * メッセージプラス(ad3)のURLを設定する。
     *
     * @param url メッセージプラス(ad3)のURL
     */
    /**
     * メッセージプラス(ad3)のURL
     */
    var message_plus_url3 = ""
    /**
     * ヘッダ画像URLを返す。
     *
     * @return ヘッダ画像URL
     */
    /**
     * ヘッダ画像URLを設定する。
     *
     * @param headerImageUrl ヘッダ画像URL
     */
    /**
     * ヘッダ画像URL
     */
    var headerImageUrl = ""
    /**
     * スポンサー名
     */
    private var sponsor = ""
    /**
     * テーマカラー
     */
    private var themaColor: String? = ""
    /**
     * クーポンバナー画像URLを返す。
     *
     * @return クーポンバナー画像URL
     */
    /**
     * クーポンバナー画像URLを設定する。
     *
     * @param couponBannerUrl クーポンバナー画像URL
     */
    /**
     * クーポンバナー画像URL
     */
    var couponBannerUrl = ""
    /**
     * 順位変更可フラグを返す。
     *
     * @return 順位変更可フラグ
     */
    /**
     * 順位変更可フラグを設定する。
     *
     * @param reorderable 順位変更可フラグ
     */
    /**
     * 順位変更可フラグ
     */
    var reorderable: Boolean = false

    /**
     * スポンサー名を設定する。
     *
     * @param sponsor スポンサー名
     */
    fun setSponsor(sponsor: String) {
        this.sponsor = sponsor
    }

    /**
     * テーマカラーを設定する。
     *
     * @param themeColor テーマカラー
     */
    fun setThemaColor(themeColor: String) {
        themaColor = themeColor
    }

    /**
     * メッセージプラスのURLを *[Int]* に応じて取得する。
     *
     * @param i メッセージプラスの種類
     * @return メッセージプラスのURL
     */
    fun getMessageUrl(i: Int): String? {
        // 1, 2 and 3 select the three message-plus URLs; any other value gives null.
        when (i) {
            1 -> return this.message_plus_url
            2 -> return this.message_plus_url2
            3 -> return this.message_plus_url3
        }
        return null
    }

    /**
     * チャンネルのテーマカラーを返す。
     *
     * @return テーマカラー
     */
    val statusColor: Int
        get() {
            // This replaces a null theme color with "" so the matcher never sees null. The getter
            // itself writes the field.
            if (themaColor == null) {
                themaColor = ""
            }
            val p = Pattern.compile(COLOR_PATTERN)
            val m = p.matcher(themaColor!!)
            // The theme color must be exactly two colors joined by a comma, like
            // "#112233,#445566"; the first is the status color.
            if (m.find()) {
                val split = themaColor!!.split(",").toTypedArray()
                return Color.parseColor(split[0])
            }
            // Without a valid theme color, group_kind in upper case picks the ColorCode entry.
            try {
                return Color.parseColor(ColorCode.valueOf(group_kind.uppercase()).statusColor)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                // An unknown group_kind falls back to the BASE status color.
                return Color.parseColor(ColorCode.BASE.statusColor)
            }
        }

    /**
     * ToolbarColor を取得
     *
     * @return ToolbarColor
     */
    val toolbarColor: Int
        get() {
            if (themaColor == null) {
                themaColor = ""
            }
            val p = Pattern.compile(COLOR_PATTERN)
            val m = p.matcher(themaColor!!)
            if (m.find()) {
                val split = themaColor!!.split(",").toTypedArray()
                // The second color of the pair is the toolbar color.
                return Color.parseColor(split[1])
            }
            try {
                return Color.parseColor(ColorCode.valueOf(group_kind.uppercase()).toolbarColor)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                // An unknown group_kind falls back to the BASE toolbar color.
                return Color.parseColor(ColorCode.BASE.toolbarColor)
            }
        }

    /**
     * ToolbarColor を返す。
     * 文字列の色代の前に '#' が付く。
     *
     * @return ToolbarColor の色代文字列
     */
    val toolbarColorString: String
        get() {
            if (themaColor == null) {
                themaColor = ""
            }
            val p = Pattern.compile(COLOR_PATTERN)
            val m = p.matcher(themaColor!!)
            if (m.find()) {
                val split = themaColor!!.split(",").toTypedArray()
                // The raw second color text is returned, so it keeps its leading '#'.
                return split[1]
            }
            try {
                return ColorCode.valueOf(group_kind.uppercase()).toolbarColor
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                return ColorCode.BASE.toolbarColor
            }
        }

    /**
     * Channel オブジェクトを文字列形式で返す。
     *
     * @return Channel オブジェクト
     */
    override fun toString(): String {
        // Only the basic channel fields are listed; the message-plus URLs, colors and flags are
        // left out.
        return "id:" + this.id + "\n" +
                "text:" + this.text + "\n" +
                "title:" + this.title + "\n" +
                "pr:" + this.pr + "\n" +
                "type:" + this.type + "\n" +
                "xmlUrl:" + this.xmlUrl + "\n" +
                "htmlUrl:" + this.htmlUrl + "\n" +
                "sc_category_id:" + this.sc_category_id
    }

    companion object {

        /**
         * シリアルバージョンUID
         */
        private const val serialVersionUID = -1L

        /**
         * テーマカラーの正規表現
         */
        private const val COLOR_PATTERN = "^#([\\da-fA-F]{6}|[\\da-fA-F]{3}),#([\\da-fA-F]{6}|[\\da-fA-F]{3})$"

        /**
         * クリップチャンネルを返す。
         *
         * @return クリップチャンネル
         */
        @JvmStatic
        val clip: Channel
            get() {
                // This builds a new instance on every access. group_kind "news" decides the
                // fallback colors, and reorderable lets the user reorder it.
                val c = Channel()
                c.id = AppValue.CATEGORY_CLIP_ID
                c.text = "クリップ"
                c.title = "クリップ"
                c.sc_category_id = "news"
                c.group_kind = "news"
                // This later assignment is the one that stays, so sc_category_id ends up "clip".
                c.sc_category_id = "clip"
                c.reorderable = true
                return c
            }
    }
}
