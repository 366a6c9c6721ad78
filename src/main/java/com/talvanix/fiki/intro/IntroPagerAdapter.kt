/*
 * Supplies the intro pages to a ViewPager by inflating one view per position and filling it from
 * the IntroPagerType constant at that index. The inflated view is both added to the container and
 * returned as the page key, which is why destroyItem removes it directly and isViewFromObject
 * compares by identity.
 */
package com.talvanix.fiki.intro

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.talvanix.fiki.R

class IntroPagerAdapter(private val mContext: Context) : PagerAdapter() {

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        // Indexes by declaration order, not by the value field; a position outside 0 to count-1
        // throws.
        val customPagerEnum = IntroPagerType.values()[position]
        val introView = LayoutInflater.from(mContext).inflate(R.layout.view_intro, collection, false) as ViewGroup
        collection.addView(introView)

        val title = introView.findViewById<TextView>(R.id.title)
        val description = introView.findViewById<TextView>(R.id.description)
        val image = introView.findViewById<ImageView>(R.id.page_image)

        // The safe calls skip any of these views that the layout does not contain.
        title?.text = mContext.getString(customPagerEnum.titleId)
        description?.text = mContext.getString(customPagerEnum.descriptionId)
        image?.contentDescription = mContext.getString(customPagerEnum.contentDescriptionId)
        image?.setImageResource(customPagerEnum.imageResId)

        return introView
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getCount(): Int {
        return IntroPagerType.values().size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
