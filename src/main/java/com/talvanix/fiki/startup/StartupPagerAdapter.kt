/*
 * Builds one startup page for each value of StartupPagerType, creating each page's view by
 * reflection from the class that the type names. Each view is bound to the presenter at the same
 * position in list and added to the pager's container. It is then filled with the type's
 * description, content description and optional image. destroyItem removes the view again, and
 * isViewFromObject relies on the returned view being its own key.
 */
package com.talvanix.fiki.startup

import android.content.Context
import android.graphics.Point
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.talvanix.fiki.R
import com.talvanix.fiki.common.FikiPageAdapterExtension

import java.lang.reflect.InvocationTargetException

class StartupPagerAdapter(
        private val mContext: Context,
        private val size: Point,
        val list: List<StartupViewAbstractPresenter>,
        val callback: ((Any, Any) -> Unit)?)
    : PagerAdapter() {

    override fun instantiateItem(collection: ViewGroup, position: Int): ViewGroup {
        // The position indexes the enum directly, so list must hold at least getCount() presenters
        // in the same order as the enum values, or list[position] throws.
        val type = StartupPagerType.values()[position]

        var layout: ConstraintLayout? = null

        val instanceToLoad: Class<out Any> = type.instanceToLoad
        try {
            // The class needs a one-argument Context constructor and must extend ConstraintLayout.
            // A failed cast is not among the caught exceptions, so it propagates.
            layout = instanceToLoad.getDeclaredConstructor(Context::class.java).newInstance(mContext) as ConstraintLayout

            layout.apply {
                (layout as? FikiPageAdapterExtension)?.bind(list[position], size, 0, callback)
                collection.addView(this)
            }

            // description and picture that distinguishes this item
            val view = layout.findViewById<TextView>(R.id.description)

            val imageView = layout.findViewById<ImageView>(R.id.image)
            val descriptionId = type.descriptionId
            view?.text = mContext.getString(descriptionId)

            val contentDescriptionId = type.contentDescriptionId
            imageView?.contentDescription = mContext.getString(contentDescriptionId)

            val imageResId = type.imageResId
            if (imageResId != null) {
                imageView?.setImageResource(imageResId)
            }
        } catch (e: Fragment.InstantiationException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        // Reflection failures above are only printed, so they surface here as a
        // NullPointerException that names the type.
        if (layout == null) throw NullPointerException("No constraint layout was instantiated!! item=" + type.toString())

        return layout
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getCount(): Int {
        return StartupPagerType.values().size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
