package jp.talvolix.android.NewsReader.provider.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import jp.talvolix.android.NewsReader.provider.ArticleProvider

/**
 * Opens the database behind ArticleProvider. It holds one table per ArticleProvider.Table
 * constant, named by its tableName, with the columns that constant lists.
 */
class SqliteHelper private constructor(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(createArticleTable(ArticleProvider.Table.ARTICLE.tableName))
        db.execSQL(createArticleTable(ArticleProvider.Table.RANKING.tableName))
        db.execSQL("CREATE TABLE " + ArticleProvider.Table.CLIP.tableName + " (" +
                COMMON_COLUMNS + ")")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        for (t in ArticleProvider.Table.values()) {
            db.execSQL("DROP TABLE IF EXISTS " + t.tableName)
        }
        onCreate(db)
    }

    private fun createArticleTable(tableName: String): String {
        return "CREATE TABLE " + tableName + " (" +
                COMMON_COLUMNS + ", " +
                "is_read INTEGER NOT NULL DEFAULT 0, " +
                "is_pr INTEGER NOT NULL DEFAULT 0, " +
                "rank INTEGER NOT NULL DEFAULT 0, " +
                "pr_no INTEGER NOT NULL DEFAULT 0)"
    }

    companion object {

        private const val DATABASE_NAME = "article.db"
        private const val DATABASE_VERSION = 1

        /**
         * Columns shared by all three tables. group_id is the channel id. Text columns read into
         * non-null strings default to "" (a NULL put through the provider's replace takes the
         * default); the thumbnails may be NULL, their readers map that to "". AUTOINCREMENT keeps
         * ids of deleted rows from being handed out again.
         */
        private const val COMMON_COLUMNS =
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "group_id INTEGER NOT NULL DEFAULT 0, " +
                "title TEXT NOT NULL DEFAULT '', " +
                "link TEXT NOT NULL DEFAULT '', " +
                "description TEXT NOT NULL DEFAULT '', " +
                "thumbnail TEXT, " +
                "thumbnail_240 TEXT, " +
                "subject TEXT NOT NULL DEFAULT '', " +
                "creator TEXT NOT NULL DEFAULT '', " +
                "encoded TEXT NOT NULL DEFAULT '', " +
                "date TEXT NOT NULL DEFAULT '', " +
                "category TEXT NOT NULL DEFAULT ''"

        private var mInstance: SqliteHelper? = null

        /**
         * One helper per process, bound to the application context. Null only when no helper
         * exists yet and no context is given.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): SqliteHelper? {
            if (mInstance == null && context != null) {
                mInstance = SqliteHelper(context.applicationContext)
            }
            return mInstance
        }
    }
}
