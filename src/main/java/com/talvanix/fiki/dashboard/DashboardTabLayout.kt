/*
 * Replaces the view of each existing tab with an inflated layout whose title text is drawn in the
 * icon font. It then removes the margins of the container that holds that view. bind expects a tab
 * to exist at every index it is given, so tabs must be created before it is called.
 */
package com.talvanix.fiki.dashboard

import android.content.Context
import android.support.design.widget.TabLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.talvanix.fiki.R
import com.talvanix.fiki.common.FontUtility

class DashboardTabLayout : TabLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Resource i labels tab i. For example, three resources fill tabs 0, 1 and 2.
     */
    fun bind(fontUtility: FontUtility, stringResources: List<Int>) {
        var i = 0
        while (i < stringResources.size) {
            val index = i++
            setCustomView(fontUtility, index, stringResources[index])
        }
    }

    private fun setCustomView(fontUtility: FontUtility, index: Int, resId: Int) {
        // The view is inflated without a root, so it has no parent until it is assigned as the
        // tab's custom view below.
        val view = LayoutInflater.from(context).inflate(R.layout.view_tab_icon, null)
        val textView: TextView? = view.findViewById(R.id.title)

        fontUtility.setFontAwesome(textView, context)
        textView?.text = context.getString(resId)
        this.getTabAt(index)?.customView = view

        // Once the custom view is assigned, its parent is the tab's container. This cast requires
        // that container's layout params to be MarginLayoutParams.
        val parent: View = view.parent as View
        val mlp: ViewGroup.MarginLayoutParams = parent.layoutParams as ViewGroup.MarginLayoutParams
        mlp.topMargin = 0
        mlp.bottomMargin = 0
        mlp.leftMargin = 0
        mlp.rightMargin = 0
        // Setting layoutParams again makes the container request a new layout with the zeroed
        // margins.
        parent.layoutParams = mlp
    }
}
