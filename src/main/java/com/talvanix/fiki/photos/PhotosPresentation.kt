/*
 * Declares what a photos presenter must supply, and gives a default page fetch that sends the user
 * id and the online image list to the interactor.
 */
package com.talvanix.fiki.photos

import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.interaction.PhotosModelInteractor

interface PhotosPresentation {
    //region FIELDS
    val photosModelInteractor: PhotosModelInteractor

    val onlineImages: MutableList<FikiUserMedia>

    val userId: Long?

    var onNotifyDataSetChangedCallback: (() -> Unit)?
    //endregion

    //region METHODS
    fun retrieveImagesFromFiki(first: Int?, successCallback: (images: List<FikiUserMedia>) -> Unit, failureCallback: (error: Throwable) -> Unit) {
        // The offset, userId and the list itself are passed on as they are, null included.
        this.photosModelInteractor.retrieveImagesFromFiki(userId, onlineImages, first, successCallback, failureCallback)
    }
    //endregion
}
