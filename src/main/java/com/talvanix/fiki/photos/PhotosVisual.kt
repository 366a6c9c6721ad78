package com.talvanix.fiki.photos

import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView

/**
 * Supplies the callback that loads more online images when the list end is reached.
 */
interface PhotosVisual {
    //region METHODS
    fun getEndOfOnlineImagesCallback(viewPresenter: PhotosPresentation?, recyclerView: RecyclerView?, failureCallback: (error: Throwable) -> Unit): () -> Unit =
            {
                val position = viewPresenter?.onlineImages?.size
                viewPresenter?.retrieveImagesFromFiki(position, { images ->
                    val handler = Handler(Looper.getMainLooper())
                    // The adapter is notified on the main looper, whatever thread the success
                    // callback runs on, of the rows this page added.
                    handler.post {
                        position?.let { recyclerView?.adapter?.notifyItemRangeInserted(it, images.size - it) }
                    }
                }, failureCallback)
            }
    //endregion
}
