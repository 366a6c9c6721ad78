/*
 * Default helpers that views mix in to reach their hosting activity and to set up, refresh and
 * show or hide a RecyclerView. Each dialog or message helper first resolves the activity through
 * getActivity and acts only when it is a BaseActivity, otherwise doing nothing. The recycler
 * helpers take a nullable view, so a missing RecyclerView or adapter turns each call into a no-op.
 */
package com.talvanix.fiki.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

interface FikiViewFlyweight {
    /**
     * Follows the baseContext chain and returns the first Activity found, or null once it reaches
     * a context that is not a ContextWrapper.
     */
    fun getActivity(parentContext: Context): Activity? {
        var nextContext: Context = parentContext
        // Unwrap context wrappers until the hosting activity is found
        while (nextContext is ContextWrapper) {
            // Activity is itself a ContextWrapper, so it must be tested inside the loop before
            // unwrapping further.
            if (nextContext is Activity) {
                return nextContext
            }
            nextContext = nextContext.baseContext
        }
        return null
    }

    fun hideWaitDialog(context: Context) {
        getActivity(context).run {
            when (this) {
                is BaseActivity -> unbindAlert()
            }
        }
    }

    fun loadRecyclerView(context: Context, recyclerView: RecyclerView?, spanCount: Int = 1) {
        // With the default spanCount of 1 the grid lays items out in a single column.
        GridLayoutManager(context, spanCount).run {
            recyclerView?.layoutManager = this
        }

        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
        // it can skip relayout of itself.
        recyclerView?.setHasFixedSize(true)
        recyclerView?.setItemViewCacheSize(20)
        recyclerView?.isDrawingCacheEnabled = true
        recyclerView?.isNestedScrollingEnabled = false
    }

    fun notifyDataSetChanged(recyclerView: RecyclerView?) {
        recyclerView?.adapter?.run {
            notifyDataSetChanged()
        }
    }

    fun refreshRecyclerView(recyclerView: RecyclerView?) {
        // Posting to the main looper lets callers on background threads trigger the refresh,
        // whereas notifyDataSetChanged above runs at once on the calling thread.
        Handler(Looper.getMainLooper()).post {
            recyclerView?.adapter?.run {
                notifyDataSetChanged()
            }
        }
    }

    fun showErrorForThrowable(context: Context, throwable: Throwable) {
        getActivity(context).run {
            when (this) {
                is BaseActivity -> throwable.message?.let {
                    showError(it)
                }
                else -> Unit
            }
        }
    }

    fun showMessageIfPossible(context: Context, message: String) {
        getActivity(context).run {
            when (this) {
                is BaseActivity -> showError(message)
            }
        }
    }

    fun showWaitDialog(context: Context, stringResourceId: Int) {
        getActivity(context).run {
            when(this) {
                is BaseActivity -> launchWaitDialog(stringResourceId)
            }
        }
    }

    /**
     * A positive size shows the list; zero, negative or null hides it and invokes
     * noResultsCallback, e.g. size 0 sets GONE and then calls the callback once.
     */
    fun updateVisibility(size: Int?, recyclerView: RecyclerView?, noResultsCallback: (() -> Unit)?) {
        size?.run {
            recyclerView?.visibility = when (this > 0) {
                true -> View.VISIBLE
                else -> View.GONE
            }
            if (size <= 0) {
                noResultsCallback?.invoke()
            }
        }

        if (size == null) {
            recyclerView?.visibility = View.GONE
            noResultsCallback?.invoke()
        }
    }
}
