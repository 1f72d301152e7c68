package jp.talvolix.android.NewsReader.provider

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import jp.talvolix.android.NewsReader.model.Article

/**
 * Built only through instance, always with the RANKING URI.
 */
class RankingHelper private constructor(uri: Uri) : BaseHelper(uri) {

    @Synchronized override fun insert(context: Context?, articles: ArrayList<Article>, groupId: Int) {
        if (context == null) {
            return
        }

        // mark the stored ranking of the group, then delete whatever was not refreshed
        val args = arrayOf(groupId.toString())
        val values = ContentValues()
        // Every stored row of the group is marked with rank -1, which no feed position takes. Rows
        // that super.insert rewrites get their real rank back, and the rest are deleted below.
        values.put("rank", -1)
        context.contentResolver.update(URI, values, "group_id = ? ", args)

        super.insert(context, articles, groupId)

        val deleteArgs = arrayOf(groupId.toString(), "-1")
        context.contentResolver.delete(URI, "group_id = ? AND rank = ? ", deleteArgs)
    }

    fun shouldShowTutorial(): Boolean = shouldShowTutorial

    /**
     * group_id!! throws when null is passed.
     */
    fun findArticle(context: Context?, group_id: String?, limit: Int): ArrayList<Article> = super.findArticle(context, group_id!!, limit, true)

    companion object {
        private var mInstance: RankingHelper? = null

        // getter
        @JvmStatic
        val instance: RankingHelper?
            get() {
                if (mInstance == null) {
                    mInstance = RankingHelper(ArticleProvider.Table.RANKING.contentUri)
                }

                return mInstance
            }
    }
}
