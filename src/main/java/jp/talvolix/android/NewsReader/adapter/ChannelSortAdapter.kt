/*
 * Binds each Channel in a list to a row that shows its title and a color bar set from its status
 * color, reusing row views through a ViewHolder kept in the view's tag.
 */
package jp.talvolix.android.NewsReader.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.model.Channel

class ChannelSortAdapter(context: Context, list: ArrayList<Channel>?) :
    ArrayAdapter<Channel?>(context, R.layout.fragment_channel_sort_row, list!!) {
    private val mInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var items: ArrayList<Channel?> = ArrayList(list)
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val viewHolder: ViewHolder
        val view: View
        // A new row is inflated and its views are looked up once. Recycled rows reuse the holder
        // stored in their tag, so the tag must be set here.
        if (convertView == null) {
            viewHolder = ViewHolder()
            view = mInflater.inflate(R.layout.fragment_channel_sort_row, viewGroup, false)
            viewHolder.title = view.findViewById<TextView>(R.id.fragment_channel_sort_row_title)
            viewHolder.bar = view.findViewById(R.id.fragment_channel_sort_row_bar)
            view.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
            view = convertView
        }
        val item = getItem(position)
        // A null entry at position throws here.
        viewHolder.title!!.setText(item!!.title)
        viewHolder.bar!!.setBackgroundColor(item.statusColor)
        return view
    }

    class ViewHolder {
        var bar: View? = null
        var title: TextView? = null
    }
}
