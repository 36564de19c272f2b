/*
 * A spinner adapter over a string array that restyles the framework's simple_spinner_item views.
 * The closed spinner shows white text, and dropdown rows show dark text with taller padding.
 */
package com.syralio.live

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class SelectorAdapter(
    private val activity: AuthActivity,
    items: Array<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items) {

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getDropDownView(position, convertView, parent) as TextView).apply {
            setTextColor(0xFF29232F.toInt())
            setPadding(activity.dp(17), activity.dp(14), activity.dp(12), activity.dp(14))
        }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(activity.dp(17), 0, activity.dp(12), 0)
        }
}
