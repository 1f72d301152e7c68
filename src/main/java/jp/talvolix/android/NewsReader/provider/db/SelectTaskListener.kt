package jp.talvolix.android.NewsReader.provider.db

import jp.talvolix.android.NewsReader.model.Article

/**
 * Result of SelectArticle / SelectRanking. Both calls come on the main thread, onResponse first.
 */
interface SelectTaskListener {
    fun onResponse(list: ArrayList<Article>?)
    fun onFinish()
}
