/*
 * Contract shared by the index states; NEW_ARRIVALS and RANKING are the numbers IndexContext takes
 * to choose its starting state.
 */
package jp.talvolix.android.NewsReader.state

import androidx.fragment.app.FragmentManager
import jp.talvolix.android.NewsReader.adapter.BasePagerAdapter

interface IndexState {
    fun getAdapter(manager: FragmentManager?): BasePagerAdapter?
    val scC25: String

    companion object {
        // 新着
        const val NEW_ARRIVALS = 0

        // ランキング
        const val RANKING = 1
    }
}
