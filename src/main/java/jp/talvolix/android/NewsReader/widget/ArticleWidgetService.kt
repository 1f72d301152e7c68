package jp.talvolix.android.NewsReader.widget

import android.content.Intent
import android.widget.RemoteViewsService

class ArticleWidgetService : RemoteViewsService() {
  /**
   * 最初の Intentは読み込まれない
   *
   * @param intent Intent
   * @return RemoteViewsFactory
   */
  override fun onGetViewFactory(intent: Intent) : RemoteViewsFactory {
    // The intent is not read, so every widget gets the same article list.
    return ArticleWidgetFactory(this)
  }
}
