/*
 * Stores clipped articles in the clip table through the content resolver, and treats an article's
 * link as its identity. insertIfNotExists runs isClipped and then insert within one synchronized
 * call, while insert on its own always adds a row. Reads return Clips newest first, either all at
 * once or one page at a time.
 */
package jp.talvolix.android.NewsReader.provider

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.model.Clip

object ClipHelper {

    private val URI = ArticleProvider.Table.CLIP.contentUri

    /**
     * Returns true only when no row with the clip's link existed and one was inserted; because the
     * method is synchronized on the object, two calls to it cannot both pass the check for the
     * same link.
     */
    @Synchronized fun insertIfNotExists(context: Context?, clip: Clip): Boolean {
        if (context == null) {
            return false
        }
        if (!isClipped(context, Article.convert(clip))) {
            insert(context, clip)
            return true
        }
        return false
    }

    fun find(context: Context?, limit: Int, offset: Int): ArrayList<Clip> {
        var cursor: Cursor? = null
        val list = ArrayList<Clip>()
        if (context == null) {
            return list
        }

        // Uses SQLite's "limit offset,count" form, so offset 20 with limit 10 returns rows 21 to
        // 30 by newest date.
        cursor = context.contentResolver.query(URI, null, null, null, "date desc limit " + offset + "," + limit)
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(Clip.setCursor(cursor))
                } while (cursor.moveToNext())
            }
        }
        cursor?.close()
        return list
    }

    fun isClipped(context: Context?, article: Article): Boolean {
        var cursor: Cursor? = null
        var isClipped = false

        if (context == null) {
            return false
        }

        // A row with the same link counts whatever its group, and the cursor's rows are only
        // counted, never read.
        cursor = context.contentResolver.query(URI, null, "link=?", arrayOf(article.link), null)

        if (cursor != null && cursor.count > 0) {
            isClipped = true
        }

        cursor?.close()

        return isClipped
    }

    /**
     * This always inserts a new row. Rank, read and PR columns are not stored
     * for clips.
     */
    fun insert(context: Context?, clip: Clip) {
        if (context == null) {
            return
        }

        val values = ContentValues()
        values.put("group_id", clip.group)
        values.put("title", clip.title)
        values.put("link", clip.link)
        values.put("description", clip.description)
        values.put("thumbnail", clip.thumbnail)
        values.put("thumbnail_240", clip.thumbnail_240)
        values.put("subject", clip.subject)
        values.put("creator", clip.creator)
        values.put("encoded", clip.encoded)
        values.put("date", clip.date)
        values.put("category", clip.category)

        context.contentResolver.insert(URI, values)
    }

    /**
     * Removes every clip row with that link, so duplicate rows added through insert are deleted
     * together.
     */
    fun delete(context: Context?, link: String) {
        if (context == null) {
            return
        }
        context.contentResolver.delete(URI, "link = ?", arrayOf(link))
    }

    fun findClip(context: Context?): ArrayList<Clip> {
        var cursor: Cursor? = null
        val list = ArrayList<Clip>()
        if (context == null) {
            return list
        }

        cursor = context.contentResolver.query(URI, null, null, null, "date desc")
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(Clip.setCursor(cursor))
                } while (cursor.moveToNext())
            }
        }
        cursor?.close()
        return list
    }

    fun getTotalCount(context: Context): Int {
        // The single count(*) column is read at index 0 from the one row the aggregate returns; a
        // null cursor yields 0.
        val cursor = context.contentResolver.query(URI, arrayOf("count(*) as count"), null, null, null)
        var clipCount = 0
        if (cursor != null) {
            cursor.moveToFirst()
            clipCount = cursor.getInt(0)
            cursor.close()
        }

        return clipCount
    }
}
