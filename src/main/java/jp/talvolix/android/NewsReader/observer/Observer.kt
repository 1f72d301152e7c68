/*
 * Callbacks for clip import, adding or removing a clip, and starting or cancelling updates.
 */
package jp.talvolix.android.NewsReader.observer

import jp.talvolix.android.NewsReader.model.Article

interface Observer {
    fun onImportClip()
    fun addClip(article: Article?)
    fun removeClip(article: Article?)
    fun onStartUpdate()
    fun onCancelUpdate()
}
