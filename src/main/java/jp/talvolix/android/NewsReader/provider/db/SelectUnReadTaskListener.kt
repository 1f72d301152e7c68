package jp.talvolix.android.NewsReader.provider.db

import jp.talvolix.android.NewsReader.model.Drawer

/**
 * Result of SelectUnRead / SelectRankingUnRead, on the main thread: one Drawer (group, count) per
 * channel that has unread rows.
 */
interface SelectUnReadTaskListener {
    fun onFinish(list: List<Drawer?>?)
}
