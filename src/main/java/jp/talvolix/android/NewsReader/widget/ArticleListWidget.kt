/*
 * Home-screen widget provider that shows an article list and handles the widget's own broadcasts.
 * onUpdate gives each widget a layout whose list is filled through ArticleWidgetService, and
 * attaches two click broadcasts that come back to this class. onReceive first lets the base class
 * route standard widget events, then dispatches the custom actions: opening a tapped article,
 * launching the app, refreshing the list, or rescheduling through AlarmUtil. Both launch paths
 * reset AppPreferences.indexState to 0 before starting an activity.
 */
package jp.talvolix.android.NewsReader.widget

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import jp.talvolix.android.NewsReader.ArticleActivity
import jp.talvolix.android.NewsReader.FirstActivity
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.alarm.AlarmUtil
import jp.talvolix.android.NewsReader.model.Advertisement
import jp.talvolix.android.NewsReader.opml.OpmlUtil
import jp.talvolix.android.NewsReader.state.IndexContext
import jp.talvolix.android.NewsReader.util.AppPreferences
import jp.talvolix.android.NewsReader.util.AppUtil
import jp.talvolix.android.NewsReader.util.AppValue
import jp.talvolix.android.NewsReader.util.FileUtil

/**
 * Implementation of App Widget functionality.
 */
class ArticleListWidget : AppWidgetProvider() {

  /**
   * WidgetBackgroundJobをReSheduleする
   *
   * @param context Context
   */
  private fun rescheduleWidgetBackgroundJob(context: Context) {
    val widgetManager = AppWidgetManager.getInstance(context)
    val componentName = ComponentName(context, ArticleListWidget::class.java)
    val ids = widgetManager.getAppWidgetIds(componentName)

    // Rescheduling happens only while at least one widget of this provider is placed; with none,
    // the broadcast is ignored.
    if (ids.isNotEmpty()) {
      // ジョブ、アラーム類のキャンセル
      AlarmUtil(context).run {
        cancelWidgetService()
        setWidgetAlarm(false)
      }
    }
  }

  /**
   * 記事を開く
   */
  private fun showArticle(context: Context, intent: Intent) {
    val url = intent.getStringExtra(AppValue.WIDGET_SELECTED_URL)
    val group = intent.getStringExtra(AppValue.WIDGET_SELECTED_GROUP)
    // The group extra is a string id; when it is missing or empty, channel "1" is used. At the
    // loop below, toInt() throws NumberFormatException for a non-numeric group.
    val groupId = if (group.isNullOrEmpty()) "1" else group

    val preferences = AppPreferences(context)
    preferences.indexState = 0
    // The state is built from the value read back from the preferences right after storing 0.
    val state = IndexContext(preferences.indexState)

    // This return comes after the preference reset, so a tap without a URL still resets
    // indexState.
    if (url == null || url.isEmpty()) {
      return
    }
    val opmlUtil = OpmlUtil(context)
    val head = opmlUtil.channelHead
    val channels = opmlUtil.channels

    // This requires the OPML data to have a channel head and a channel list, because the !!
    // operators throw when either is null.
    val ktbHtmlName = FileUtil.getFileName(head!!.adPlusKTBUrl)
    val beaconHtmlName = FileUtil.getFileName(head.adPlusBeaconUrl)
    val advertisement = Advertisement().apply {
      this.ktbName = ktbHtmlName
      this.beaconName = beaconHtmlName
    }
    // Only the first channel whose id equals the group opens the article; if no channel matches,
    // nothing is started.
    for (channel in channels!!) {
      if (channel.id == groupId.toInt()) {
        val articleIntent = ArticleActivity.createWidgetIntent(context, channel, advertisement, url, state.scC25)
        context.startActivity(articleIntent)
        return
      }
    }
  }

  /**
   * 記事リストを更新する
   *
   * @param context Context
   */
  @SuppressLint("SimpleDateFormat")
  private fun updateArticle(context: Context) {
    val widgetManager = AppWidgetManager.getInstance(context)
    val ids = widgetManager.getAppWidgetIds(ComponentName(context, ArticleListWidget::class.java))
    // This makes the framework call onDataSetChanged on ArticleWidgetFactory, which reloads the
    // articles for every placed widget.
    widgetManager.notifyAppWidgetViewDataChanged(ids, R.id.widget_article_list)
  }

  /**
   * Widgetが削除された時呼ばれる
   *
   * @param context Context
   */
  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    // check all widgets
    val widgetManager = AppWidgetManager.getInstance(context)
    val componentName = ComponentName(context, ArticleListWidget::class.java)
    val ids = widgetManager.getAppWidgetIds(componentName)

    // The ids are queried after the deletion, so the widget service is cancelled only once the
    // last widget is gone.
    if (ids.isEmpty()) {
      // ジョブキャンセル
      val alarmUtil = AlarmUtil(context)
      alarmUtil.cancelWidgetService()
    }
  }

  /**
   * 最初の1つが追加された時呼ばれる
   *
   * @param context Context
   */
  override fun onEnabled(context: Context) {
    // Enter relevant functionality for when the first widget is created
    if (AppUtil.hasOreo()) {
      val alarmUtil = AlarmUtil(context)
      alarmUtil.cancelWidgetService()
      alarmUtil.setWidgetAlarm(false)
    }
  }

  override fun onReceive(context: Context, intent: Intent) {
    // The base class turns the standard widget broadcasts into onUpdate, onDeleted, onEnabled and
    // the other callbacks before the custom actions below are checked.
    super.onReceive(context, intent)

    when (intent.action) {
      ACTION_RESCHEDULE_WIDGET_JOB -> rescheduleWidgetBackgroundJob(context)
      ACTION_ITEM_CLICK -> showArticle(context, intent)
      ACTION_UPDATE -> updateArticle(context)
      Intent.ACTION_USER_PRESENT -> AlarmUtil(context).setWidgetAlarm(true)
      ACTION_CLICK -> {
        val startApp = Intent(context, FirstActivity::class.java)
        startApp.putExtra(AppValue.INTENT_WIDGET, true)
        // A broadcast receiver context is not an activity, so the launch needs NEW_TASK.
        startApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val preferences = AppPreferences(context)
        preferences.indexState = 0

        context.startActivity(startApp)
      }
      else -> {
      }
    }
  }

  /**
   * updatePeriodMillis ごとに呼ばれる
   *
   * @param context Context
   * @param appWidgetManager AppWidgetManager
   * @param appWidgetIds IntArray
   */
  override fun onUpdate(context: Context,
                        appWidgetManager: AppWidgetManager,
                        appWidgetIds: IntArray?) {
    if (appWidgetIds == null || appWidgetIds.isEmpty()) {
      return
    }

    for (appWidgetId in appWidgetIds) {
      val rv = RemoteViews(context.packageName, R.layout.widget_article)
      // Widget
      val serviceIntent = Intent(context, ArticleWidgetService::class.java)
      // The list rows come from the ArticleWidgetFactory that ArticleWidgetService creates.
      rv.setRemoteAdapter(R.id.widget_article_list, serviceIntent)
      // リスト内全体クリック
      val allIntent = Intent(context, ArticleListWidget::class.java)
      allIntent.action = ACTION_CLICK
      // Both broadcasts use request code 0, but their actions differ, so they stay two separate
      // PendingIntents. The whole-widget click adds no extras, so it can be immutable.
      val allPendingIntent = PendingIntent.getBroadcast(context, 0, allIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      rv.setOnClickPendingIntent(R.id.widget_button_all, allPendingIntent)
      // リスト内アイテムクリック
      val itemIntent = Intent(context, ArticleListWidget::class.java)
      itemIntent.action = ACTION_ITEM_CLICK
      // This template must be mutable so that the fill-in intent of each row can add the URL and
      // group extras that showArticle reads.
      val itemPendingIntent = PendingIntent.getBroadcast(context, 0, itemIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
      rv.setPendingIntentTemplate(R.id.widget_article_list, itemPendingIntent)

      appWidgetManager.updateAppWidget(appWidgetId, rv)
    }
  }

  /**
   * 最後の Widgetが削除された時に呼ばれる
   *
   * @param context Context
   */
  override fun onDisabled(context: Context) {
    // Enter relevant functionality for when the last widget is disabled
  }

  companion object {
    // Intent
    private const val ACTION_CLICK = "jp.talvolix.android.NewsReader.ACTION_CLICK"
    private const val ACTION_ITEM_CLICK = "jp.talvolix.android.NewsReader.ACTION_ITEM_CLICK"
    /**
     * These two actions are public so that other code can send them, while the click actions stay
     * private to the widget's own PendingIntents.
     */
    const val ACTION_UPDATE = "jp.talvolix.android.NewsReader.ACTION_UPDATE"
    const val ACTION_RESCHEDULE_WIDGET_JOB = "jp.talvolix.android.NewsReader.ACTION_RESCHEDULE_WIDGET_JOB"
  }
}
