package jp.talvolix.android.NewsReader.view

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * androidx FragmentStatePagerAdapter that also tells which fragment is live at a position. Pages
 * get setUserVisibleHint as they become current.
 */
abstract class FragmentStatePagerAdapter(fm: FragmentManager) :
        androidx.fragment.app.FragmentStatePagerAdapter(fm) {

    private val mFragments = SparseArray<Fragment>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        mFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
        if (mFragments.get(position) === `object`) {
            mFragments.remove(position)
        }
    }

    /**
     * The fragment instantiated at position and not destroyed since, or null.
     */
    fun getFragment(position: Int): Fragment? {
        return mFragments.get(position)
    }
}
