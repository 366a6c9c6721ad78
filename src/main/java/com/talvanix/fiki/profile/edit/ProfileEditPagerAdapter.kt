/*
 * Builds one pager page per ProfileEditPagerType entry, creating each page's view by reflection
 * from the entry's class through a constructor that takes only a Context. instantiateItem binds a
 * view that implements FikiPageAdapterExtension to the presenter at the same index in list. It
 * then attaches the view and fills its description and image from the entry's resources. The view
 * itself serves as the page key, so destroyItem removes it and isViewFromObject matches by
 * identity.
 */
package com.talvanix.fiki.profile.edit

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
import com.talvanix.fiki.startup.StartupViewAbstractPresenter

import java.lang.reflect.InvocationTargetException

/**
 * Pager adapter with which the fiki views orchestrating profile editing will instantiate display pages.
 *
 * @param mContext Required property holding activity context.
 * @param size Required property holding the size handed to each page.
 * @param list Required property holding the presenter bound to each page by position.
 * @param callback Optional property handed to each page after it has been instantiated.
 */

class ProfileEditPagerAdapter(private val mContext: Context,
                              private val size: Point,
                              val list: List<StartupViewAbstractPresenter>,
                              val callback: ((Any, Any) -> Unit)?): PagerAdapter() {
    override fun instantiateItem(collection: ViewGroup, position: Int): ViewGroup {
        // Position is used as the enum ordinal, so position 2 gives Video; list needs at least as
        // many presenters as there are entries.
        val item: ProfileEditPagerType = ProfileEditPagerType.values()[position]
        var result: ConstraintLayout? = null
        val parameterTypes: Array<Class<*>> = arrayOf(Context::class.java)

        try {
            // Any of the reflection failures caught below is only logged, leaving result null.
            result = item.instanceToLoad.getDeclaredConstructor(*parameterTypes).newInstance(mContext) as ConstraintLayout?

            result?.let {
                if(it is FikiPageAdapterExtension) {
                    it.bind(list[position], size, 0, callback)
                }

                collection.addView(it)

                // A page without a description or image view skips that step instead of failing.
                it.findViewById<TextView>(R.id.description)?.apply {
                    text = mContext.getString(item.descriptionId)
                }

                it.findViewById<ImageView>(R.id.image)?.let { imageView ->
                    imageView.contentDescription = mContext.getString(item.contentDescriptionId)


                    item.imageResId?.let { image ->
                        imageView.setImageResource(image)
                    }
                }
            }
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: Fragment.InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        result?.let {
            return@instantiateItem it
        }

        // Reached only when construction failed, so the pager gets an exception naming the entry
        // rather than a null page.
        throw NullPointerException("No constraint layout was instantiated!! item=$item")
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getCount(): Int {
        return ProfileEditPagerType.values().size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Identity holds because instantiateItem returns the page view itself as the key.
        return view === `object`
    }
}
