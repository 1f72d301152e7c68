/*
 * Holds compile-time constants used across the app: preference key strings, intent extra names,
 * notification and action identifiers, and a few numeric limits and positions. Each is a const
 * val, so Kotlin inlines the value where it is used, and a change takes effect only in code
 * recompiled against it. For key strings, the text in quotes is the value the code works with, not
 * the constant's name, so editing that text changes which entry it points to.
 */
package jp.talvolix.android.NewsReader.util

/**
 * A Kotlin object, so members are read as AppValue.NAME without creating an instance.
 */
object AppValue {

    const val PREFERENCE_IS_SHOW_ACTIVITY = "is_show_activity"

    // PREFERENCE : カテゴリ
    const val PREFERENCE_CHANNEL_FIRST = "channel_first" // カテゴリの変更
    /**
     * The key text is "category_order" although the constant's name speaks of channels; use the
     * constant rather than retyping the string.
     */
    const val PREFERENCE_CHANNEL_ORDER = "category_order" // カテゴリの順番

    // 自分のクリップカテゴリ
    const val CATEGORY_CLIP_ID = 99
    /**
     * The clip category has both the Int ID 99 and the string "clip"; these are separate constants
     * and nothing here links one to the other.
     */
    const val CATEGORY_CLIP_SC_ID = "clip"
    const val CATEGORY_CLIP_GROUP_KIND = "news"
    const val CATEGORY_CLIP_TITLE = "クリップ"
    /**
     * Same text as the title, since it is defined from CATEGORY_CLIP_TITLE.
     */
    const val CATEGORY_CLIP_TEXT = CATEGORY_CLIP_TITLE

    /**
     * Its value 1 is also the literal that ChannelRank.getRankMaxID returns when no rank has been
     * recorded.
     */
    const val CATEGORY_TOP_ID = 1

    // PREFERENCE : フォントサイズ
    const val PREFERENCE_TEXT_SIZE_CHANNEL = "preference_text_size_channel"
    /**
     * Key for the article font size; its text ends in "news", not "article".
     */
    const val PREFERENCE_TEXT_SIZE_ARTICLE = "preference_text_size_news"

    // PREFERENCE : ユーザーエージェント
    const val PREFERENCE_USER_AGENT = "user_agent"

    // PREFERENCE : 外部ブラウザ利用の設定
    const val PREFERENCE_USE_OUTSIDE_BROWSER = "use_outside_browser"

    // PREFERENCE : アップデート確認ページの表示回数
    const val PREFERENCE_SHOW_DIALOG_TIMES = "show_dialog_times"

    // PREFERENCE : アップデート確認ページの表示間隔
    const val PREFERENCE_SHOW_DIALOG_NEXT_TIME = "show_dialog_next_time"

    //  PREFERENCE：チュートリアル表示
    const val PREFERENCE_SHOW_TUTORIAL = "show_tutorial"

    //  PREFERENCE：利用規約への同意のバージョン
    const val PREFERENCE_APP_TERMS_AGREE_VERSION = "app_terms_agree_ver"

    // DATABASE : 記事保存上限
    const val ARTICLE_DB_SAVE_LIMIT = 60

    // DATABASE : 未読記事の上限
    const val ARTICLE_DB_READ_LIMIT = 20

    // DATABASE : 過剰な広告を表示しないための間隔
    const val PR_INSERT_INTERVAL = 20

    // DATABASE : pr1の位置
    const val PR1_INSERT_POSITION = 2

    // DATABASE : pr2の位置
    const val PR2_INSERT_POSITION = 4

    // DATABASE : pr3の位置
    const val PR3_INSERT_POSITION = 6

    // NOTIFICATION : 通知のアクションID
    const val NOTIFY_9 = "it_9"
    /**
     * Each notification action ID is a distinct "it_" string, also distinct from the INDEX_ and
     * ACTION_ values below.
     */
    const val NOTIFY_12 = "it_12"
    const val NOTIFY_18 = "it_18"
    const val NOTIFY_NONE = "it_none"
    const val NOTIFY_WIDGET = "it_widget"

    // NOTIFICATION : WIDGET用
    const val WIDGET_SELECTED_GROUP = "widget_selected_group" // カテゴリ
    const val WIDGET_SELECTED_URL = "widget_selected_url" // URL

    // PREFERENCE : OPMLインポート済の設定
    const val PREFERENCE_OPML_CHECK = "opml_check"

    // PREFERENCE : 差分URL取得で広告を取得しなかった回数
    const val PREFERENCE_RETRY_COUNT = "retry_count"

    // PREFERENCE : Cxenseの有効、無効
    const val PREFERENCE_ALTETRA_ENABLED = "altetra_enabled"

    // PREFERENCE : INDEXの開き方
    const val PREFERENCE_INDEX_MODE = "index_mode"

    // PREFERENCE : データ更新時間
    const val PREFERENCE_UPDATE_ALARM_9 = "update_alarm_9"
    /**
     * The 9, 12 and 18 suffixes match NOTIFY_9, NOTIFY_12 and NOTIFY_18 above.
     */
    const val PREFERENCE_UPDATE_ALARM_12 = "update_alarm_12"
    const val PREFERENCE_UPDATE_ALARM_18 = "update_alarm_18"
    const val PREFERENCE_UPDATE_TIME = "upate_news_time"

    // PREFERENCE : App利用規約
    const val CURRENT_APP_TERMS_VERSION = "1.9" // アプリリリース時に利用規約を変更した場合はバージョンを変更する
    /**
     * A different key from PREFERENCE_APP_TERMS_AGREE_VERSION.
     */
    const val PREFERENCE_APP_TERMS = "app_terms"

    // PREFERENCE : リストのプレビュー表示
    const val PREFERENCE_LIST_PREVIEW = "preference_list_preview"

    const val PREFERENCE_ADVERTISING_ID = "advertising_id"
    const val PREFERENCE_APP_VERSION = "app_version"

    // Channel用各種情報
    const val CHANNEL_ID = "jp.talvolix.android.NewsReader.notify.channel"

    // NOTIFICATION
    const val PREFERENCE_NOTIFY_SOUND = "notify_sound"
    const val PREFERENCE_NOTIFY_VIBRATE = "notify_vibrate"

    // Rank系
    const val PREFERENCE_CHANNEL_RANK = "channel_rank"
    const val PREFERENCE_CHANNEL_INDEX_CHANGED = "channel_index_changed"

    // レビュー画面
    const val PREFERENCE_END_EVALUATE = "end_evaluate"
    const val PREFERENCE_ALL_SETTINGS = "all_settings"

    // User_Agent変更用
    const val ACTION_TWITTER = "it_twitter"
    /**
     * Five more distinct "it_" strings, none equal to the notification IDs.
     */
    const val ACTION_FACEBOOK = "it_facebook"
    const val ACTION_LINE = "it_line"
    const val ACTION_WEB = "it_web"
    const val ACTION_HATENA = "it_hatena"

    // WidgetUpdateTime
    const val PREFERENCE_WIDGET_UPDATED_TIME = "widget_update_time"

    /**
     * IntentLabel
     */
    const val INTENT_AD_NUM = "INTENT_AD_NUM"

    const val INTENT_WIDGET = "INTENT_WIDGET"
    const val INTENT_NOTIFY_MESSAGE = "INTENT_NOTIFY_MESSAGE"
    /**
     * Unlike its neighbours, this is an Int rather than an extra name.
     */
    const val INTENT_WIDGET_ALARM_VALUE = 24

    const val INTENT_POSITION = "INTENT_POSITION"

    /**
     * Each INTENT_ extra name has the same text as the constant's own name.
     */
    const val INTENT_FROM_ARTICLE = "INTENT_FROM_ARTICLE"
    const val INTENT_ARTICLE_READNO = "INTENT_ARTICLE_READNO"
    const val INTENT_ARTICLE_INDEX_STATE = "INTENT_ARTICLE_INDEX_STATE"
    const val INTENT_ARTICLE_CHANNEL = "INTENT_ARTICLE_CHANNEL"

    const val INTENT_ALARM = "INTENT_ALARM"

    const val INDEX_RANK = "it_rank"
    const val INDEX_DATE = "it_date"

    const val INTENT_ARTICLE_ADVERTISEMENT = "INTENT_ARTICLE_ADVERTISEMENT"
    const val INTENT_ARTICLE_URL = "INTENT_ARTICLE_URL"

    // ANIMATION
    const val ANIMATION_ALPHA = "alpha"

}
