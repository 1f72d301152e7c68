/*
 * Holds the current index state, one of the IndexDate or IndexRank singletons, and delegates
 * adapter and id lookups to it; changeIndex toggles between the two.
 */
package jp.talvolix.android.NewsReader.state

import androidx.fragment.app.FragmentManager
import jp.talvolix.android.NewsReader.adapter.BasePagerAdapter

class IndexContext(index: Int) {

    private var state: IndexState?

    init {
        // NEW_ARRIVALS picks IndexDate; any other number, not only RANKING, picks IndexRank.
        state = (if (index == IndexState.NEW_ARRIVALS) IndexDate.instance else IndexRank.instance)
    }

    fun getAdapter(manager: FragmentManager?): BasePagerAdapter? {
        return state!!.getAdapter(manager)
    }

    val isDate: Boolean
        get() = state is IndexDate

    val scC25: String
        get() {
            return state!!.scC25
        }

    fun getState(): IndexState {
        return state!!
    }

    fun setState(state: IndexState?) {
        this.state = state
    }

    fun changeIndex() {
        state = (if (state is IndexRank) IndexDate.instance else IndexRank.instance)
    }
}
