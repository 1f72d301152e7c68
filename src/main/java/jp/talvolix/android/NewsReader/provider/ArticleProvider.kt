/*
 * Serves three SQLite tables, article, clip and ranking, through one content provider authority.
 * Each Table value derives its table name, URI matcher codes, content URI and MIME types from its
 * own name and ordinal, and the companion registers two URI patterns per table. Every operation
 * first checks the URI against those patterns, then uses the first path segment as the table name.
 * For a URI with an id segment it adds an "_id = ?" condition and its argument ahead of the
 * caller's. Writes notify the content resolver, and query cursors watch their URI.
 */
package jp.talvolix.android.NewsReader.provider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.SQLException
import android.net.Uri
import jp.talvolix.android.NewsReader.provider.db.SqliteHelper
import java.util.Collections
import java.util.Locale

class ArticleProvider : ContentProvider() {

    private var mOpenHelper: SqliteHelper? = null

    enum class Table {
        ARTICLE("_id", "group_id", "title", "link", "description", "thumbnail",
                "thumbnail_240", "subject", "creator", "encoded",
                "date", "category", "is_read", "is_pr", "rank", "pr_no"),
        CLIP("_id", "group_id", "title", "link", "description", "thumbnail",
                "thumbnail_240", "subject", "creator", "encoded",
                "date", "category"),
        RANKING("_id", "group_id", "title", "link", "description", "thumbnail",
                "thumbnail_240", "subject", "creator", "encoded",
                "date", "category", "is_read", "is_pr", "rank", "pr_no");

        val tableName: String
        val allCode: Int
        val byIdCode: Int
        val contentUri: Uri
        val mimeTypeForOne: String
        val mimeTypeForMany: String
        val columns: List<String>

        constructor(vararg columns: String) {
            this.tableName = name.lowercase(Locale.ROOT)
            this.allCode = ordinal * 10
            this.byIdCode = ordinal * 10 + 1
            this.contentUri = Uri.parse("content://" + AUTHORITY + "/" + this.tableName)
            this.mimeTypeForOne = "vnd.android.cursor.item/vnd.targa.talvolix." + this.tableName
            this.mimeTypeForMany = "vnd.android.cursor.dir/vnd.targa.talvolix." + this.tableName
            this.columns = Collections.unmodifiableList(listOf(*columns))
        }
    }

    override fun onCreate(): Boolean {
        // Returning true reports that the provider started.
        mOpenHelper = SqliteHelper.getInstance(context)
        return true
    }

    /**
     * The table comes straight from the URI's first segment, which checkUri has already matched to
     * a known table. No grouping or having clause is applied.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        checkUri(uri)
        val c = mOpenHelper!!.readableDatabase.query(
                uri.pathSegments[0],
                projection,
                appendSelection(uri, selection),
                appendSelectionArgs(uri, selectionArgs),
                null,
                null,
                sortOrder)
        // The cursor is notified when notifyChange is later called for this URI or a URI beneath
        // it.
        c.setNotificationUri(context!!.contentResolver, uri)
        return c
    }

    /**
     * replace means a new row that conflicts with an existing row's unique key replaces that row
     * instead of failing. Only the first segment is used, so an id in the URI does not choose the
     * row. A row id of zero or less, which includes the -1 error result, is turned into an
     * SQLException.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        checkUri(uri)
        val cv = if (values != null) values else ContentValues()

        val rowID = mOpenHelper!!.writableDatabase
                .replace(uri.pathSegments[0], "NULL", cv)
        if (rowID <= 0) {
            throw SQLException("Failed to insert row into $uri")
        }
        val newUri = ContentUris.withAppendedId(uri, rowID)

        context!!.contentResolver.notifyChange(newUri, null)
        return newUri
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        checkUri(uri)
        val count = mOpenHelper!!.writableDatabase.update(
                uri.pathSegments[0],
                values,
                appendSelection(uri, selection),
                appendSelectionArgs(uri, selectionArgs))
        // Observers are notified even when no rows matched.
        context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        checkUri(uri)
        val count = mOpenHelper!!.writableDatabase.delete(
                uri.pathSegments[0],
                appendSelection(uri, selection),
                appendSelectionArgs(uri, selectionArgs))
        context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    /**
     * Returns the list type for a table URI and the single-item type for a table/# URI; any other
     * URI throws.
     */
    override fun getType(uri: Uri): String {
        val code = sUriMatcher.match(uri)
        for (t in Table.values()) {
            if (code == t.allCode) {
                return t.mimeTypeForMany
            } else if (code == t.byIdCode) {
                return t.mimeTypeForOne
            }
        }
        throw IllegalArgumentException("unknown uri : $uri")
    }

    /**
     * Runs the same match as getType only to reject URIs outside the registered patterns.
     */
    private fun checkUri(uri: Uri) {
        val code = sUriMatcher.match(uri)
        for (t in Table.values()) {
            if (code == t.allCode) {
                return
            } else if (code == t.byIdCode) {
                return
            }
        }
        throw IllegalArgumentException("unknown uri : $uri")
    }

    /**
     * More than one segment means the table/# form. Example: "article/5" with selection "group_id
     * = ?" becomes "_id = ? AND (group_id = ?)"; with a null selection it becomes just "_id = ?".
     */
    private fun appendSelection(uri: Uri, selection: String?): String? {
        var newSelection: String? = selection
        if (uri.pathSegments.size != 1) {
            newSelection = "_id = ?" + if (selection == null) "" else " AND ($selection)"
        }
        return newSelection
    }

    /**
     * The id goes first so it binds to the "_id = ?" that appendSelection puts at the front.
     * Example: "article/5" with args ["3"] gives ["5", "3"].
     */
    private fun appendSelectionArgs(uri: Uri, selectionArgs: Array<String>?): Array<out String?>? {
        val segments = uri.pathSegments
        if (segments.size == 1) {
            return selectionArgs
        }
        if (selectionArgs == null || selectionArgs.isEmpty()) {
            return arrayOf(segments[1])
        }
        val newSelectionArgs = arrayOfNulls<String>(selectionArgs.size + 1)
        newSelectionArgs[0] = segments[1]
        System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.size)
        return newSelectionArgs
    }

    companion object {

        private const val AUTHORITY = "jp.talvolix.android.NewsReader.provider.article"
        /**
         * Unmatched URIs get -1, which equals no table code, so checkUri and getType throw for
         * them.
         */
        private val sUriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        /**
         * Runs once when the companion is initialised. "#" matches only a numeric segment, so a
         * non-numeric id in the URI is rejected.
         */
        init {
            for (t in Table.values()) {
                sUriMatcher.addURI(AUTHORITY, t.tableName, t.allCode)
                sUriMatcher.addURI(AUTHORITY, t.tableName + "/#", t.byIdCode)
            }
        }
    }
}
