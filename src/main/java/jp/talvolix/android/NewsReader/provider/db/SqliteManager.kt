package jp.talvolix.android.NewsReader.provider.db

import android.net.Uri
import jp.talvolix.android.NewsReader.provider.ArticleProvider

/**
 * Content URIs of the article database, as BaseHelper addresses them. They are the same URIs
 * ArticleProvider registers.
 */
object SqliteManager {

    object ArticleDB {
        /**
         * content://jp.talvolix.android.NewsReader.provider.article/article
         */
        @JvmField
        val CONTENT_URI_ARTICLE: Uri = ArticleProvider.Table.ARTICLE.contentUri
    }
}
