/*
 * Gives one shared article-table helper built on BaseHelper and bound to the ARTICLE content URI.
 * After each insert it trims that group so only its newest non-PR rows, up to the save limit,
 * remain.
 */
package jp.talvolix.android.NewsReader.provider

import android.content.Context
import android.net.Uri
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.util.AppValue

class ArticleHelper private constructor(contentUri: Uri) : BaseHelper(contentUri) {

    fun findArticle(context: Context?, group_id: String?, page: Int): ArrayList<Article> {
        // A null group_id throws here before BaseHelper is reached.
        return super.findArticle(context, group_id!!, page, false)
    }

    /**
     * Synchronized so that two inserts on the shared instance cannot interleave their insert and
     * trim steps. The delete keeps the newest ARTICLE_DB_SAVE_LIMIT rows by date among this
     * group's rows with is_pr = 0 and removes the group's other non-PR rows; rows with is_pr set
     * are never deleted here. whereArgs follows the placeholder order: group inside the subquery,
     * then the limit, then group outside.
     */
    @Synchronized
    override fun insert(context: Context?, articles: ArrayList<Article>, group_id: Int) {
        if (context == null) {
            return
        }
        super.insert(context, articles, group_id)
        val whereArgs = arrayOf(group_id.toString(), AppValue.ARTICLE_DB_SAVE_LIMIT.toString(), group_id.toString())
        context.contentResolver.delete(URI, "_id NOT IN " +
                "(" +
                "  SELECT _id " +
                "  FROM article" +
                "  WHERE group_id = ? " +
                "    AND is_pr =  0 " +
                "  ORDER BY date DESC " +
                "  LIMIT ?  " +
                ")" +
                "  AND group_id = ?" +
                "  AND is_pr = 0 ", whereArgs)
    }

    fun findArticle(context: Context?, group_id: String?, page: Int, num: Int): ArrayList<Article> {
        return super.findArticle(context, group_id!!, page, num, false)
    }

    companion object {

        /**
         * Created on the first read of instance and reused after that.
         */
        private var mInstance: ArticleHelper? = null

        @JvmStatic
        val instance: ArticleHelper
            get() {
                if (mInstance == null) {
                    mInstance = ArticleHelper(ArticleProvider.Table.ARTICLE.contentUri)
                }
                return mInstance!!
            }
    }
}
