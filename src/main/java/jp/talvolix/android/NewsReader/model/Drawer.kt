/*
 * Holds one drawer entry's group, title, count and color, filled by the constructor or from a
 * cursor row.
 */
package jp.talvolix.android.NewsReader.model

import android.database.Cursor

class Drawer {
    var title = ""
    var group: Int = 0
    var count: Int = 0
    var color: Int = 0

    /**
     * Reads columns 0 and 1 by position, leaves title and color unchanged, and returns this.
     */
    fun setCursor(cursor: Cursor): Drawer {
        this.group = cursor.getInt(0)
        this.count = cursor.getInt(1)

        return this
    }

    constructor() {}

    constructor(group: Int, title: String, count: Int, color: Int) : super() {
        this.group = group
        this.title = title
        this.count = count
        this.color = color
    }
}
