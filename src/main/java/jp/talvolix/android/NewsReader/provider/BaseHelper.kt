/*
 * Reads and writes article rows through the content resolver at the Uri given to the constructor.
 * A feed refresh enters through insert, which stamps the group on each article and passes the list
 * to checkOverlap. checkOverlap loads the group's stored rows, then checkRssOverlap either
 * bulk-inserts the whole list in one transaction when the group is empty, or matches each article
 * by link and group and updates or inserts one row at a time. The find methods read a group back
 * newest first, optionally re-sorted by rank, and shouldShowTutorial is the state the merge sets
 * for callers to read.
 */
package jp.talvolix.android.NewsReader.provider

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import java.util.Collections
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.model.Drawer
import jp.talvolix.android.NewsReader.provider.db.SqliteHelper
import jp.talvolix.android.NewsReader.provider.db.SqliteManager

/**
 * URI selects the table for every resolver call of an instance except deletePr, updatePr and
 * findPr, and its text also steers insertAll and checkRssOverlap: a URI containing "ranking" picks
 * the ranking table and forces every matched row to be rewritten.
 */
open class BaseHelper(val URI: Uri) {

    /**
     * Set to true by checkRssOverlap whenever a refreshed article matches a stored one; nothing in
     * this class resets it, so it stays true for the life of the instance.
     */
    var shouldShowTutorial: Boolean = false

    fun alreadyRead(context: Context?, id: String) {
        if (context == null) {
            return
        }

        val selectionArgs = arrayOf(id)

        val values = ContentValues()
        values.put("is_read", true)

        context.contentResolver.update(URI, values, "_id = ?", selectionArgs)
    }

    /**
     * Marks only the PR row of the group with the given pr_no as read, leaving normal articles of
     * the same group untouched.
     */
    fun alreadyReadPr(context: Context?, group: String, prNo: String) {
        if (context == null) {
            return
        }

        val selectionArgs = arrayOf(group, prNo)

        val values = ContentValues()
        values.put("is_read", true)

        context.contentResolver.update(URI, values, "group_id = ? AND is_pr = 1  AND pr_no = ?", selectionArgs)
    }

    /**
     * override for RankingArticle
     */
    @Synchronized open fun insert(context: Context?, articles: ArrayList<Article>, groupId: Int) {
        if (context == null) {
            return
        }

        // The group is stamped on every article because checkRssOverlap matches stored rows by
        // link and group, and stored rows are loaded by the same string; for groupId 3 each
        // article gets group "3".
        for (article in articles) {
            article.group = groupId.toString()
        }

        // The list returned by checkOverlap is discarded, but the articles are changed in place
        // and gain stored ids and read flags when they match.
        checkOverlap(context, articles, groupId)
    }

    /**
     * PR rows are deleted as well, since the selection does not filter on is_pr.
     */
    fun clearGroup(context: Context?, group: String) {
        if (context == null) {
            return
        }

        val selectionArgs = arrayOf(group)
        context.contentResolver.delete(URI, "group_id = ?", selectionArgs)
    }

    /**
     * 未読数などの情報を返す
     * @param context
     * @return
     */
    fun countUnRead(context: Context?): List<Drawer> {
        var cursor: Cursor? = null

        // Each result row pairs a group id with its count of unread non-PR articles; a group with
        // no unread article produces no row and so no Drawer.
        val projection = arrayOf("group_id", " count(_id) ")

        val drawers = ArrayList<Drawer>()

        if (context == null) {
            return ArrayList()
        }

        // the group by clause is appended to the selection
        cursor = context.contentResolver.query(URI, projection, "is_read = 0  AND is_pr = 0  group by group_id", null, null)

        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    drawers.add(Drawer().setCursor(cursor))
                } while (cursor.moveToNext())
            }
        }
        cursor?.close()

        return drawers
    }

    /**
     * clear all stored data
     */
    fun clearAll(context: Context?) {
        if (context == null) {
            return
        }

        context.contentResolver.delete(URI, null, null)
    }

    /**
     * specify group id
     * @param context
     * @param group
     * @return
     */
    fun findArticle(context: Context?, group: String, limit: Int, isRank: Boolean): ArrayList<Article> {
        var cursor: Cursor? = null
        val articleList = ArrayList<Article>()

        if (context == null) {
            return articleList
        }

        val selectionArgs = arrayOf(group)
        val limitString: String
        // A limit of 0 means no limit; otherwise the clause rides on the sort order, so limit 20
        // gives "is_pr DESC , date DESC  limit 20".
        if (limit == 0) {
            limitString = ""
        } else {
            limitString = " limit $limit"
        }
        cursor = context.contentResolver.query(URI, null, "group_id = ? AND is_pr = 0", selectionArgs, "is_pr DESC , date DESC " + limitString)
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    val article = Article().setCursor(cursor)
                    articleList.add(article)
                } while (cursor.moveToNext())
            }

            // Rows arrive newest first, and the re-sort by ascending rank is stable, so articles
            // of equal rank keep that date order.
            if (isRank) {
                Collections.sort(articleList, RankingComparator())
            }
        }
        cursor?.close()
        return articleList
    }

    /**
     * for paging
     * @param context
     * @param group
     * @param offset
     * @param limit
     * @return
     */
    fun findArticle(context: Context?, group: String, offset: Int, limit: Int, isRank: Boolean): ArrayList<Article> {
        var cursor: Cursor? = null
        val articleList = ArrayList<Article>()

        if (context == null) {
            return articleList
        }

        val selectionArgs = arrayOf(group)
        val limitString: String
        // Limit and offset are both appended to the sort order; limit 20 with offset 40 gives
        // "is_pr DESC , date DESC limit 20 offset 40", the third page of twenty.
        limitString = String.format("limit %s offset %s", limit, offset)

        cursor = context.contentResolver.query(URI, null, "group_id = ? AND is_pr = 0", selectionArgs, "is_pr DESC , date DESC " + limitString)
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    val article = Article().setCursor(cursor)
                    articleList.add(article)
                } while (cursor.moveToNext())
            }

            if (isRank) {
                Collections.sort(articleList, RankingComparator())
            }
        }
        cursor?.close()

        return articleList
    }

    /**
     * PR記事を削除
     * @param context
     * @param group
     * @param prNo
     */
    fun deletePr(context: Context?, group: String, prNo: String) {
        if (context == null) {
            return
        }

        val selectionArgs = arrayOf(group, prNo)

        // Unlike clearGroup and clearAll, this delete always targets the article content URI,
        // whatever URI the instance was built with.
        context.contentResolver.delete(SqliteManager.ArticleDB.CONTENT_URI_ARTICLE, "group_id = ? AND is_pr = 1  AND pr_no = ?", selectionArgs)
    }

    /**
     * PR記事の重複確認用
     * @param context
     * @param newPrItem
     */
    fun updatePr(context: Context?, newPrItem: Article) {
        var cursor: Cursor? = null
        if (context == null) {
            return
        }

        // A PR row is identified by group plus pr_no, the same pair that deletePr, findPr and
        // alreadyReadPr use.
        val selectionArgs = arrayOf(newPrItem.group, newPrItem.pr_no.toString())

        cursor = context.contentResolver.query(SqliteManager.ArticleDB.CONTENT_URI_ARTICLE, null, "group_id = ? AND is_pr = 1  AND pr_no = ?", selectionArgs, null)

        // If several rows match, the last one read wins; with no match storedArticle stays a
        // freshly constructed Article.
        val storedArticle = Article()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                storedArticle.setCursor(cursor)
            } while (cursor.moveToNext())

        }
        cursor?.close()


        // Only when compareTo reports the stored row as equal does the new item inherit its read
        // flag and _id, so a re-sent PR item keeps its read state.
        if (storedArticle.compareTo(newPrItem) == 0) {
            newPrItem.is_read = storedArticle.is_read
            newPrItem.id = storedArticle.id
        }

        val values = ContentValues()
        // An empty id leaves _id out of the values; an id carried over from the stored row is sent
        // with them.
        if (newPrItem.id.length > 0) {
            values.put("_id", newPrItem.id)
        }
        values.put("group_id", newPrItem.group)
        values.put("title", newPrItem.title)
        values.put("link", newPrItem.link)
        values.put("description", newPrItem.description)
        values.put("thumbnail", newPrItem.thumbnail)
        values.put("thumbnail_240", newPrItem.thumbnail_240)
        values.put("subject", newPrItem.subject)
        values.put("creator", newPrItem.creator)
        values.put("encoded", newPrItem.encoded)
        values.put("date", newPrItem.date)
        values.put("category", newPrItem.category)
        values.put("is_read", newPrItem.is_read)
        values.put("is_pr", newPrItem.is_pr)
        values.put("rank", newPrItem.rank)
        values.put("pr_no", newPrItem.pr_no)

        val insertUri = context.contentResolver.insert(SqliteManager.ArticleDB.CONTENT_URI_ARTICLE, values)
        // The new row's id is the last path segment of the returned Uri, and it is written back
        // into the item.
        if (insertUri != null) {
            newPrItem.id = insertUri.lastPathSegment!!
        }
    }

    /**
     * Returns the last row in the article table that matches the group and pr_no, or null when
     * none matches or the context is null.
     */
    fun findPr(context: Context?, group: String, prNo: String): Article? {
        var cursor: Cursor? = null

        var storedPrItem: Article? = null
        if (context == null) {
            return null
        }

        val selectionArgs = arrayOf(group, prNo)

        cursor = context.contentResolver.query(SqliteManager.ArticleDB.CONTENT_URI_ARTICLE, null, "group_id = ? AND is_pr = 1 AND pr_no = ?", selectionArgs, null)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                storedPrItem = Article().setCursor(cursor)
            } while (cursor.moveToNext())
        }
        cursor?.close()

        return storedPrItem
    }

    /**
     * Inserts one row through the resolver and writes the new row id back into articleItem, so the
     * caller's Article carries its stored id.
     */
    private fun insert(context: Context?, articleItem: Article) {
        if (context == null) {
            return
        }

        val values = ContentValues()
        values.put("group_id", articleItem.group)
        values.put("title", articleItem.title)
        values.put("link", articleItem.link)
        values.put("description", articleItem.description)
        values.put("thumbnail", articleItem.thumbnail)
        values.put("thumbnail_240", articleItem.thumbnail_240)
        values.put("subject", articleItem.subject)
        values.put("creator", articleItem.creator)
        values.put("encoded", articleItem.encoded)
        values.put("date", articleItem.date)
        values.put("category", articleItem.category)
        values.put("is_read", articleItem.is_read)
        values.put("is_pr", articleItem.is_pr)
        values.put("rank", articleItem.rank)
        values.put("pr_no", articleItem.pr_no)

        val insertedUri = context.contentResolver.insert(URI, values)

        if (insertedUri != null) {
            articleItem.id = insertedUri.lastPathSegment!!
        }
    }

    /**
     * Writes straight to the database through SqliteHelper inside one transaction, bypassing the
     * content resolver; if anything throws before setTransactionSuccessful, endTransaction in the
     * finally block rolls back the whole batch.
     */
    @Synchronized private fun insertAll(context: Context?, articleList: ArrayList<Article>) {
        if (context == null) {
            return
        }

        val helper = SqliteHelper.getInstance(context)!!
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            val vals = ContentValues()

            // The table name comes from the URI text, so a helper built with a ranking URI writes
            // to "ranking" and any other helper writes to "article".
            val table = if (URI.toString().contains("ranking")) "ranking" else "article"

            for (article in articleList) {
                vals.clear()

                vals.put("group_id", article.group)
                vals.put("title", article.title)
                vals.put("link", article.link)
                vals.put("description", article.description)
                vals.put("thumbnail", article.thumbnail)
                vals.put("thumbnail_240", article.thumbnail_240)
                vals.put("subject", article.subject)
                vals.put("creator", article.creator)
                vals.put("encoded", article.encoded)
                vals.put("date", article.date)
                vals.put("category", article.category)
                vals.put("is_read", article.is_read)
                vals.put("is_pr", article.is_pr)
                vals.put("rank", article.rank)
                vals.put("pr_no", article.pr_no)

                db.insert(table, null, vals)
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Rewrites only the content columns and rank of the row with storedArticle's _id; the link,
     * group, category, read, PR and pr_no columns keep their stored values.
     */
    private fun update(context: Context?, storedArticle: Article) {
        if (context == null) {
            return
        }

        val selectionArgs = arrayOf(storedArticle.id)

        val values = ContentValues()
        values.put("_id", storedArticle.id)
        values.put("title", storedArticle.title)
        values.put("description", storedArticle.description)
        values.put("thumbnail", storedArticle.thumbnail)
        values.put("thumbnail_240", storedArticle.thumbnail_240)
        values.put("subject", storedArticle.subject)
        values.put("creator", storedArticle.creator)
        values.put("encoded", storedArticle.encoded)
        values.put("date", storedArticle.date)
        values.put("rank", storedArticle.rank)

        context.contentResolver.update(URI, values, "_id = ? ", selectionArgs)
    }

    /**
     * Loads every stored row of group groupId, then merges the refreshed list into them.
     */
    private fun checkOverlap(context: Context?, refreshArticleList: ArrayList<Article>, groupId: Int): ArrayList<Article> {
        if (context == null) {
            return refreshArticleList
        }

        // Every row of the group is loaded, PR rows included, and each refreshed article is later
        // compared against all of them.
        val args = arrayOf(groupId.toString())
        var cursor = context.contentResolver.query(URI, null, "group_id = ?", args, null)
        val storedArticleList = ArrayList<Article>()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val storedArticle = Article().setCursor(cursor)
                storedArticleList.add(storedArticle)
            } while (cursor.moveToNext())
        }
        cursor?.close()

        return checkRssOverlap(context, refreshArticleList, storedArticleList)
    }

    private fun checkRssOverlap(context: Context?, refreshArticleList: ArrayList<Article>, storedArticleList: ArrayList<Article>): ArrayList<Article> {
        if (context == null) {
            return refreshArticleList
        }

        // An empty group takes the bulk path; otherwise each refreshed article is checked against
        // every stored one, so the work grows as n times m comparisons.
        if (storedArticleList.size == 0) {
            insertAll(context, refreshArticleList)
        } else {
            for (refreshArticle in refreshArticleList) {
                var isOverlap = false
                for (storedArticle in storedArticleList) {
                    // A match needs both the same link and the same group; the refreshed article
                    // then takes the stored id and read flag so the caller sees them.
                    if (storedArticle.link == refreshArticle.link && storedArticle.group == refreshArticle.group) {
                        isOverlap = true

                        refreshArticle.id = storedArticle.id
                        refreshArticle.is_read = storedArticle.is_read

                        // Ranking rows are always rewritten. RankingHelper marks every stored row
                        // with rank -1 beforehand, and only this update replaces that rank and
                        // saves the row from deletion.
                        val isUpdate = storedArticle.compareTo(refreshArticle) != 0 || URI.toString().contains("ranking")
                        if (isUpdate) {
                            storedArticle.title = refreshArticle.title
                            storedArticle.description = refreshArticle.description
                            storedArticle.thumbnail = refreshArticle.thumbnail
                            storedArticle.thumbnail_240 = refreshArticle.thumbnail_240
                            storedArticle.subject = refreshArticle.subject
                            storedArticle.creator = refreshArticle.creator
                            storedArticle.encoded = refreshArticle.encoded
                            storedArticle.date = refreshArticle.date
                            storedArticle.rank = refreshArticle.rank

                            update(context, storedArticle)
                        }
                        break
                    }
                }

                // Unmatched articles are inserted one at a time through the resolver, and each
                // gets its new id.
                if (!isOverlap) {
                    insert(context, refreshArticle)
                } else {
                    shouldShowTutorial = true
                }
            }
        }

        return refreshArticleList
    }

    /**
     * Orders by ascending rank.
     */
    inner class RankingComparator : Comparator<Article> {
        /**
         * Equal ranks return 0, so a stable sort keeps their existing order; ranks 1, 3, 2 come
         * out as 1, 2, 3.
         */
        override fun compare(lhs: Article, rhs: Article): Int {
            return if (lhs.rank > rhs.rank) {
                1
            } else if (lhs.rank == rhs.rank) {
                0
            } else {
                -1
            }
        }
    }
}
