/*
 * Holds one clipped article as plain strings, built either from the current row of a database
 * Cursor or by copying an Article; both factories start from a blank Clip whose fields default to
 * empty strings.
 */
package jp.talvolix.android.NewsReader.model

import android.database.Cursor

class Clip {
    var _id: String = ""
    var group: String = ""
    var title: String = ""
    var link: String = ""
    var thumbnail: String = ""
    var thumbnail_240: String = ""
    var description: String = ""
    var subject: String = ""
    var creator: String = ""
    var encoded: String = ""
    var date: String = ""
    var category: String = ""

    companion object {
        /**
         * Reads the row the cursor currently points at, looking up each column by name; _id and
         * group_id are read as longs and stored as decimal strings, so 42 becomes "42".
         */
        fun setCursor(cursor: Cursor): Clip {
            val ret = Clip()
            ret._id = cursor.getLong(cursor.getColumnIndex("_id")).toString()
            ret.group = cursor.getLong(cursor.getColumnIndex("group_id")).toString()
            ret.title = cursor.getString(cursor.getColumnIndex("title"))
            ret.link = cursor.getString(cursor.getColumnIndex("link"))
            ret.description = cursor.getString(cursor.getColumnIndex("description"))
            // A null thumbnail column is stored as an empty string; the column is read twice, once
            // to test and once to assign.
            ret.thumbnail =
                if (cursor.getString(cursor.getColumnIndex("thumbnail")) != null)
                    cursor.getString(cursor.getColumnIndex("thumbnail"))
                else
                    ""

            ret.thumbnail_240 =
                if (cursor.getString(cursor.getColumnIndex("thumbnail_240")) != null)
                    cursor.getString(cursor.getColumnIndex("thumbnail_240"))
                else
                    ""

            ret.subject = cursor.getString(cursor.getColumnIndex("subject"))
            ret.creator = cursor.getString(cursor.getColumnIndex("creator"))
            ret.encoded = cursor.getString(cursor.getColumnIndex("encoded"))
            ret.date = cursor.getString(cursor.getColumnIndex("date"))
            ret.category = cursor.getString(cursor.getColumnIndex("category"))
            return ret
        }

        /**
         * Copies every field except _id, which keeps its default, so the result carries no row id
         * from the Article.
         */
        fun convert(article: Article): Clip {
            val ret = Clip()
            ret.group = article.group
            ret.title = article.title
            ret.link = article.link
            ret.thumbnail = article.thumbnail
            ret.thumbnail_240 = article.thumbnail_240
            ret.description = article.description
            ret.subject = article.subject
            ret.creator = article.creator
            ret.encoded = article.encoded
            ret.date = article.date
            ret.category = article.category
            return ret
        }
    }
}
