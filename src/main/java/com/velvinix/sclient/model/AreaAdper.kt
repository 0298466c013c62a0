/*
 * Feeds a list of Area objects to a list view, one row per area with a checkbox, the area's name
 * and its online or offline label. Recycled rows keep a ViewHolder in their tag, so views are
 * looked up only once per row.
 */
package com.velvinix.sclient.model

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView

import com.velvinix.sclient.R

/**
 * checkWidth is read on every getView, so changing it takes effect on the next redraw of each row.
 */
class AreaAdper(val list: List<Area>, val context: Context) : BaseAdapter() {

    // Width of each row's checkbox: 0 hides it (single mode)
    var checkWidth: Int = 0

    class ViewHolder {
        var check: CheckBox? = null
        var name: TextView? = null
        var status: TextView? = null
    }

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A row is inflated only when no recycled view is offered, and its holder is stored in the
        // tag once. After that, reuse just casts the tag back.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_area, parent, false).apply {
            tag = ViewHolder().apply {
                check = findViewById(R.id.area_check)
                name = findViewById(R.id.area_name)
                status = findViewById(R.id.area_status)
            }
        }
        val holder = view.tag as ViewHolder
        val area = list[position]
        // The width is set on every bind so that a recycled row follows the current checkWidth
        // mode and not the one it was built in.
        holder.check!!.layoutParams.width = checkWidth
        // A null checked or status counts as false, so the row shows an unticked box and the
        // offline label.
        holder.check!!.isChecked = area.checked == true
        holder.name!!.text = area.name
        holder.status!!.text = if (area.status == true) "在线" else "离线"
        return view
    }
}
