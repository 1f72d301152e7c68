/*
 * Backs a fragment pager with two parallel lists, where index i of mChannels and mAdvertisements
 * describes page i; addItem appends to both so they stay aligned. getCount uses the advertisement
 * list's size, and getPageTitle reads the channel at the same index. Returning POSITION_NONE makes
 * the pager rebuild every page on a data change. destroyItemAll tears down the fragments and then
 * empties both lists.
 */
package jp.talvolix.android.NewsReader.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import jp.talvolix.android.NewsReader.model.Advertisement
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.view.FragmentStatePagerAdapter

open class BasePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    @JvmField
    var mAdvertisements = ArrayList<Advertisement>()
    @JvmField
    var mChannels = ArrayList<Channel>()

    /**
     * The base class returns a blank Fragment; subclasses supply the real page.
     */
    override fun getItem(position: Int): Fragment {
        return Fragment()
    }

    override fun getCount(): Int {
        return mAdvertisements.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return mChannels[position].title
    }

    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    fun addItem(channel: Channel, advertisement: Advertisement) {
        mChannels.add(channel)
        mAdvertisements.add(advertisement)
    }

    /**
     * After the base class handles the page, the fragment is also removed through its parent
     * fragment manager; commit schedules that removal rather than running it at once.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
        if (position > count) {
            return
        }
        val fragment = `object` as Fragment
        val tr = fragment.parentFragmentManager.beginTransaction()
        tr.remove(fragment)
        tr.commit()
    }

    fun getAdvertisement(position: Int): Advertisement {
        return mAdvertisements[position]
    }

    fun getChannel(position: Int): Channel {
        return mChannels[position]
    }

    /**
     * Fragments are destroyed while count still reflects the lists, before they are cleared.
     * Nothing is destroyed when viewPager is null, but the lists are still cleared.
     */
    fun destroyItemAll(viewPager: ViewPager?) {
        for (i in 0 until count) {
            val fragment = getFragment(i)
            if (fragment != null && viewPager != null) {
                destroyItem(viewPager, i, fragment)
            }
        }
        mChannels.clear()
        mAdvertisements.clear()
    }

}
