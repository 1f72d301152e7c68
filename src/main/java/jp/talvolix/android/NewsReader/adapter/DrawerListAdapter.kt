/*
 * Shows drawer entries as rows with a title, an optional count and a color bar, and highlights the
 * row at the stored position. setRead copies counts from a second list into the current entries by
 * matching group, then redraws. setPosition only stores the state that getView reads on the next
 * draw.
 */
package jp.talvolix.android.NewsReader.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.model.Drawer

class DrawerListAdapter(context: Context, list: MutableList<Drawer?>) :
    ArrayAdapter<Drawer?>(context, R.layout.view_drawer_row, list) {
    private val mInflater: LayoutInflater
    private var mColor: Int = 0
    /**
     * Starts at 0, so the first row is highlighted until setPosition is called.
     */
    private var mPosition: Int = 0

    init {
        mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val viewHolder: ViewHolder
        val view: View
        if (convertView == null) {
            viewHolder = ViewHolder()
            view = mInflater.inflate(R.layout.view_drawer_row, viewGroup, false)
            viewHolder.title = view.findViewById<TextView>(R.id.view_drawer_row_title)
            viewHolder.count = view.findViewById<TextView>(R.id.view_drawer_row_count)
            viewHolder.bar = view.findViewById(R.id.view_drawer_row_bar)
            view.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
            view = convertView
        }
        val item = getItem(position)
        viewHolder.title!!.setText(item!!.title)
        viewHolder.count!!.setText(String.format("%d", item.count))
        // The count shows only when both group and count are positive. For example, group 0 with
        // count 5 stays hidden.
        viewHolder.count!!.setVisibility(if (item.group > 0 && item.count > 0) View.VISIBLE else View.GONE)
        viewHolder.bar!!.setBackgroundColor(item.color)
        if (position == mPosition) {
            viewHolder.title!!.setTextColor(mColor)
            viewHolder.count!!.setTypeface(null, Typeface.BOLD)
            view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.drawer_selected_back))
        } else {
            viewHolder.title!!.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color))
            viewHolder.count!!.setTypeface(null, Typeface.NORMAL)
            // Color 0 is fully transparent, which clears a highlight left over on a recycled row.
            view.setBackgroundColor(0)
        }
        return view
    }

    /**
     * This does not refresh the list. The new highlight appears once rows are redrawn, for example
     * after notifyDataSetChanged.
     */
    fun setPosition(position: Int, color: Int) {
        this.mPosition = position
        this.mColor = color
    }

    fun setRead(list: MutableList<Drawer?>) {
        // For each entry, the first item in list with the same group supplies the count. Entries
        // with no match keep their old count.
        for (i in 0..<count) {
            val item = getItem(i)
            for (drawer in list) {
                if (item!!.group == drawer!!.group) {
                    item.count = drawer.count
                    break
                }
            }
        }
        notifyDataSetChanged()
    }

    class ViewHolder {
        var bar: View? = null
        var count: TextView? = null
        var title: TextView? = null
    }
}
