/*
 * Maps a text size to seek bar progress and back, so progress 0 is size 10.
 */
package jp.talvolix.android.NewsReader.dialog

object TextSize {

    private const val MIN_SIZE = 10

    fun changeProgress(size: Int): Int {
        return size - MIN_SIZE
    }

    fun changeSize(progress: Int): Int {
        return progress + MIN_SIZE
    }
}
