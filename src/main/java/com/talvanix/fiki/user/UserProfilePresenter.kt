/*
 * Keeps the most recently loaded profile and the accumulated media list for one profile view, and
 * hands network work to the interactor. Like and dislike are sent only when the cached admiring
 * flag says the change is needed. On success the flag is flipped locally instead of reloading the
 * profile.
 */
package com.talvanix.fiki.user

import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.api.model.FikiUserProfile
import com.talvanix.fiki.common.FikiBoolean
import com.talvanix.fiki.common.FikiViewPresentationMarker

class UserProfilePresenter(private val userProfileInteractor: UserProfileInteractor): FikiViewPresentationMarker {

    var onNotifyDataSetChangedCallback: (() -> Unit)? = null
    var onSelectionCallback: ((FikiUserMedia) -> Unit)? = null

    override var onNoResultsFoundCallback: (() -> Unit)? = null
    override var onResultsFoundCallback: (() -> Unit)? = null
    override var onBindCallback: (() -> Unit)? = null
    override var onVisibleCallback: (() -> Unit)? = null
    override var onHiddenCallback: (() -> Unit)? = null

    private var userProfile: FikiUserProfile? = null
    /**
     * Owned here but filled in place by the interactor. The same list instance is passed to
     * successCallback.
     */
    val onlineImages: MutableList<FikiUserMedia> = ArrayList()

    fun isPersonLiked(): FikiBoolean = FikiBoolean.fromBoolean(userProfile?.userProfileMatches?.isAdmiring)

    fun getUserId(): Long? = userProfile?.user?.userId

    fun getBiography(): String? = userProfile?.user?.bio

    fun getUserName(): String? = userProfile?.user?.fullName

    fun getProfileImage(): FikiUserMedia? = userProfile?.defaultImage

    fun getProfileMedia(): FikiUserMedia? = userProfile?.profileMedia

    fun getUserProfile(userId: Long?,
                         successCallback: (FikiUserProfile) -> Unit,
                         failureCallback: (Throwable) -> Unit) {

            // The profile is stored before successCallback runs, so the getters already return the
            // new values inside it. On failure the previous profile stays.
            userProfileInteractor.getUserProfile(userId, { userProfile: FikiUserProfile ->
                this.userProfile = userProfile
                successCallback(userProfile)
            }, failureCallback)
        }

    fun retrieveImagesFromFiki(first: Int?,
                               successCallback: (MutableList<FikiUserMedia>) -> Unit,
                               failureCallback: (Throwable) -> Unit) {

        // Until a profile has loaded, getUserId() is null, so the interactor sends nothing and
        // calls neither callback.
        userProfileInteractor.retrieveImagesFromFiki(getUserId(), onlineImages, first,
                successCallback, failureCallback)
    }

    fun like(userId: Long, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {

        // Check if user is already liked
        if (isPersonLiked() != FikiBoolean.True) {
            // When the person is already liked, no request is made and neither callback runs.
            userProfileInteractor.like(userId, {
                userProfile?.userProfileMatches?.isAdmiring = true
                successCallback()
            }, failureCallback)
        }
    }

    fun dislike(userId: Long, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        // Check if user is even liked first
        if (isPersonLiked() == FikiBoolean.True) {

            // In the same way, unless the cached flag is True, dislike does nothing and reports
            // nothing.
            userProfileInteractor.dislike(userId, {
                userProfile?.userProfileMatches?.isAdmiring = false
                successCallback()
            }, failureCallback)
        }
    }
}
