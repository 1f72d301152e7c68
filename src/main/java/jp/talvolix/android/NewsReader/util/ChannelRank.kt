/*
 * Counts how often each channel ID is added, loading the counts from JSON in AppPreferences and
 * writing them back only when save is called.
 */
package jp.talvolix.android.NewsReader.util

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ChannelRank(context: Context) {

    private val mPreferences = AppPreferences(context)

    private var mRankMap: HashMap<Int, Int>

    init {
        // Gson returns null for a missing or empty stored value, so the counts start empty.
        mRankMap = readRank() ?: HashMap()
    }

    private fun readRank(): HashMap<Int, Int>? {
        val type = object : TypeToken<HashMap<Int, Int>>() {
        }.type
        return Gson().fromJson<HashMap<Int, Int>>(mPreferences.channelRank, type)
    }

    fun add(channelID: Int) {
        val current = mRankMap.get(channelID)
        // An absent ID starts at 1; a count of 3 becomes 4.
        val increment = current?.let { it + 1 } ?: run { 1 }

        mRankMap.put(channelID, increment)
    }

    fun getRankMaxID(): Int {
        var max: MutableMap.MutableEntry<Int, Int>? = null

        for (entry in mRankMap.entries) {
            max?.let {
                // With equal counts, strict > keeps the first entry met, and HashMap order is
                // unspecified.
                if (entry.value > it.value) {
                    max = entry
                }
            } ?: run {
                max = entry
            }
        }
        // With no entries, 1 is returned.
        return max?.key ?: 1
    }

    fun save() {
        mPreferences.setChannelRank(Gson().toJson(mRankMap))
    }
}
