/*
 * Supplies one pager page for each DashboardPagerType value and builds each page's view by
 * reflection from the type's instanceToLoad class, using a constructor that takes only a Context.
 * When the built view implements FikiPageAdapterExtension, it is bound with the presenter and
 * callback at the same index as the page position, plus the screen size and a zero. Because of
 * this, the presenters and callbacks lists must follow the order of DashboardPagerType.values().
 * The page view itself is the key object returned to the pager, which isViewFromObject compares by
 * identity and destroyItem removes.
 */
package com.talvanix.fiki.dashboard

import android.content.Context
import android.graphics.Point
import android.support.constraint.ConstraintLayout
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.talvanix.fiki.common.FikiPageAdapterExtension
import com.talvanix.fiki.common.FikiViewPresentationMarker
import com.talvanix.fiki.help.HelpPageType
import com.talvanix.fiki.preferences.PreferencesPageType
import java.lang.reflect.InvocationTargetException

/**
 * Both presenters and callbacks are indexed by page position, so each needs an entry for every
 * page type. Each callback is cast to a two-argument function when its page is built.
 */
class DashboardPagerAdapter(private val context: Context,
                            private val size: Point,
                            private val presenters: List<FikiViewPresentationMarker>,
                            private val callbacks: List<Any>) : PagerAdapter() {
    /**
     * Identity comparison works because instantiateItem returns the added view itself as the key.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun getCount() = DashboardPagerType.values().size

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val item = DashboardPagerType.values()[position]
        // Stays null if one of the caught reflection exceptions is thrown, which leads to the
        // exception at the end instead of returning a page.
        var constraintLayout: ConstraintLayout? = null
        val constructorArgTypes = arrayOf(Context::class.java)
        try {
            // Each page type names a layout class that is built reflectively from a Context
            val constructor = item.instanceToLoad.getDeclaredConstructor(*constructorArgTypes)
            // A class that is not a ConstraintLayout fails here with ClassCastException, which the
            // catch clauses below do not handle.
            constraintLayout = constructor.newInstance(context) as ConstraintLayout
            when(constraintLayout) {
                is FikiPageAdapterExtension -> {
                    when(item) {
                        DashboardPagerType.Profile -> {
                            // Because of generic erasure, this function-type cast is unchecked at
                            // runtime, so a callback of the wrong shape only fails when the page
                            // invokes it.
                            constraintLayout.bind(presenters[position], size, 0, callbacks[position] as (model: Any?, value: Any) -> Unit)
                        }

                        DashboardPagerType.Notifications -> {
                            constraintLayout.bind(presenters[position], size, 0, callbacks[position] as (model: Any?, value: Any) -> Unit)
                        }

                        DashboardPagerType.Help -> {
                            constraintLayout.bind(presenters[position], size, 0, callbacks[position] as (model: Any, value: Any) -> Unit)
                        }

                        DashboardPagerType.Settings -> {
                            constraintLayout.bind(presenters[position], size, 0, callbacks[position] as (model: Any, value: Any) -> Unit)
                        }

                        DashboardPagerType.Messages -> {
                            constraintLayout.bind(presenters[position], size, 0, callbacks[position] as (model: Any?, value: Any) -> Unit)
                        }

                        else -> Unit
                    }
                }
            }

            // Reached only after construction succeeds, so a failed page is never added to the
            // container.
            collection.addView(constraintLayout)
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

        if (constraintLayout != null) {
            return constraintLayout
        } else {
            // Turns any caught reflection failure into an exception that names the page type, so a
            // null key is never returned to the pager.
            throw NullPointerException("No constraint layout was instantiated!! item=$item")
        }
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        // The key is the view added in instantiateItem, so casting it back to View and removing it
        // detaches that page.
        collection.removeView(view as View)
    }
}
