package com.talvanix.fiki.common.ui

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * When scrolling stops, scrolls the item nearest the centre of the list to the centre.
 */
class CenterScrollListener : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState != RecyclerView.SCROLL_STATE_IDLE) return

        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val horizontal = layoutManager.orientation == LinearLayoutManager.HORIZONTAL
        val center = if (horizontal) recyclerView.width / 2 else recyclerView.height / 2
        val nearest = (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) }.minByOrNull {
            val childCenter = if (horizontal) (it.left + it.right) / 2 else (it.top + it.bottom) / 2
            Math.abs(childCenter - center)
        } ?: return
        val offset = if (horizontal) (nearest.left + nearest.right) / 2 - center else (nearest.top + nearest.bottom) / 2 - center
        if (offset != 0) {
            if (horizontal) recyclerView.smoothScrollBy(offset, 0) else recyclerView.smoothScrollBy(0, offset)
        }
    }
}
