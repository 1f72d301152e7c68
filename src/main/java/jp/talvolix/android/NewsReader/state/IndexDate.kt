/*
 * Index state for the date-ordered list, supplying its pager adapter and id. A single instance is
 * created with the companion and handed out through instance, so IndexContext can test the state
 * by type.
 */
package jp.talvolix.android.NewsReader.state

import androidx.fragment.app.FragmentManager
import jp.talvolix.android.NewsReader.adapter.BasePagerAdapter
import jp.talvolix.android.NewsReader.adapter.ChannelPagerAdapter

class IndexDate private constructor() : IndexState {

    /**
     * Returns null when no FragmentManager is given, and a new adapter on every call otherwise.
     */
    override fun getAdapter(manager: FragmentManager?): BasePagerAdapter? {
        return if (manager != null) {
            ChannelPagerAdapter(manager)
        } else {
            null
        }
    }

    override val scC25: String
        get() = SC_CATEGORY_ID

    companion object {
        private const val SC_CATEGORY_ID = "it_date"

        private var mIndexState: IndexState? = IndexDate()

        @JvmStatic
        val instance: IndexState?
            get() {
                if (mIndexState == null) {
                    mIndexState = IndexDate()
                }
                return mIndexState
            }
    }
}
