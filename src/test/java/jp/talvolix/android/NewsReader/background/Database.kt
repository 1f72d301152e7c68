package jp.talvolix.android.NewsReader.background

import jp.talvolix.android.NewsReader.provider.db.SqliteHelper
import org.robolectric.util.ReflectionHelpers

/**
 * Drops the database helper the app keeps for its process (Robolectric keeps it from test to test),
 * so the next test opens the fresh database of its own application.
 */
internal fun dropDatabase() {
    SqliteHelper.getInstance(null)?.close()
    ReflectionHelpers.setStaticField(SqliteHelper::class.java, "mInstance", null)
}
