/*
 * Builds each page's fragment from its advertisement and channel, using ClipFragment when the
 * channel id is AppValue.CATEGORY_CLIP_ID and ChannelFragment otherwise.
 */
package jp.talvolix.android.NewsReader.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import jp.talvolix.android.NewsReader.fragment.ChannelFragment
import jp.talvolix.android.NewsReader.fragment.ClipFragment
import jp.talvolix.android.NewsReader.util.AppValue

class ChannelPagerAdapter(fm: FragmentManager) : BasePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        val advertisement = mAdvertisements[position]
        val channel = mChannels[position]

        return if (channel.id == AppValue.CATEGORY_CLIP_ID) ClipFragment.createFragment(advertisement, channel) else ChannelFragment.createFragment(advertisement, channel)
    }

}
