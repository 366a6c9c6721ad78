/*
 * Lets a binding that holds a mutable list remove one entry and notify the RecyclerView adapter of
 * that single removed position.
 */
package com.talvanix.fiki.common.ui

import android.support.v7.widget.RecyclerView

interface FikiRemovableBinding<T : Any> {
  val list: MutableList<T>?

  fun removeAt(recyclerView: RecyclerView?, position: Int) {
    list?.removeAt(position)
    recyclerView?.adapter?.notifyItemRangeRemoved(position, 1)
  }
}
