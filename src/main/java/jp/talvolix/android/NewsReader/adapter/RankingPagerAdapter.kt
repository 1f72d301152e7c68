/*
 * Builds the fragment for each pager position from the advertisement and the channel stored at
 * that index in the base adapter's lists.
 */
package jp.talvolix.android.NewsReader.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import jp.talvolix.android.NewsReader.fragment.ChannelFragment
import jp.talvolix.android.NewsReader.fragment.ClipFragment
import jp.talvolix.android.NewsReader.fragment.RankingFragment
import jp.talvolix.android.NewsReader.model.Advertisement
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.util.AppValue

class RankingPagerAdapter(fragmentManager: FragmentManager) : BasePagerAdapter(fragmentManager) {
    override fun getItem(position: Int): Fragment {
        // Both lists need a non-null entry at position, or the !! throws.
        val advertisement = mAdvertisements[position]!!
        val channel = mChannels[position]!!
        // The clip category gets a ClipFragment. Other channels get a ChannelFragment when pr is
        // set and a RankingFragment otherwise.
        if (channel.id == AppValue.CATEGORY_CLIP_ID) {
            return ClipFragment.createFragment(advertisement, channel)
        }
        return if (channel.pr) ChannelFragment.createFragment(advertisement, channel) else RankingFragment.createFragment(advertisement, channel)
    }
}
