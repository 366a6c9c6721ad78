package com.talvanix.fiki.photos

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
                    // The adapter is notified on the UI thread, where the request answers, in the
                    // same turn that grew the list, of the rows this page added; so no layout meets
                    // rows not yet announced.
                    position?.let { recyclerView?.adapter?.notifyItemRangeInserted(it, images.size - it) }
                }, failureCallback)
            }
    //endregion
}
