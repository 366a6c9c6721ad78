package com.talvanix.fiki.profile.edit

import android.view.View

import com.talvanix.fiki.R
import com.talvanix.fiki.photos.PhotosView
import com.talvanix.fiki.preferences.PreferencesView
import com.talvanix.fiki.profile.ProfileView
import com.talvanix.fiki.video.FikiVideoView

/**
 * Enumeration defining all information utilized when instantiating and inspecting various aspects of each pager item in the
 * fiki pager adapter specific to profile editing.
 *
 * @param value Required property indicating the pager item value index.
 * @param titleIdOfLeftButton Property holding the title ID of the left button.
 * @param visibilityOfLeftButton Required property holding the visibility of the left button.
 * @param titleIdOfRightButton Property holding the title ID of the right button.
 * @param visibilityOfRightButton Required property holding the visibility of the right button.
 * @param titleId Required property holding the title ID.
 * @param descriptionId Required property holding the description ID.
 * @param contentDescriptionId Required property holding the content description ID.
 * @param imageResId Indicates the resource ID to retrieve.
 * @param instanceToLoad Required property of the instance to be loaded by [ProfileEditPagerAdapter].
 */

enum class ProfileEditPagerType(val value: Int,
                                val titleId: Int,
                                val descriptionId: Int,
                                val contentDescriptionId: Int,
                                val imageResId: Int? = null,
                                val visibilityOfLeftButton: Int,
                                val titleIdOfLeftButton: Int?,
                                val visibilityOfRightButton: Int,
                                val titleIdOfRightButton: Int?,
                                val instanceToLoad: Class<out Any>) {
    /** Our start of pager information **/
    Profile(0,
            R.string.edit_your_profile_title,
            R.string.edit_your_profile_description,
            R.string.startup_accessibility2,
            null,
            View.INVISIBLE,
            null,
            View.INVISIBLE,
            null,
            ProfileView::class.java),
    /**
     * Declaration order is the pager order, because the adapter indexes values() by page position.
     * value is kept equal to the ordinal, 0 through 3.
     */
    Photos(1,
            R.string.edit_your_photos_title,
            R.string.startup_description3,
            R.string.startup_accessibility3,
            null,
            View.VISIBLE,
            R.string.fa_camera,
            View.INVISIBLE,
            null,
            PhotosView::class.java),
    /**
     * instanceToLoad is built by reflection with a Context argument and then cast to
     * ConstraintLayout, so each class must fit both.
     */
    Video(2,
            R.string.edit_your_video_title,
            R.string.startup_description4,
            R.string.startup_accessibility4,
            null,
            View.VISIBLE,
            R.string.fa_video,
            View.INVISIBLE,
            null,
            FikiVideoView::class.java),
    /** We conclude our pager information at preferences **/
    Preferences(3,
            R.string.edit_your_preferences_title,
            R.string.startup_description5,
            R.string.startup_accessibility5,
            null,
            View.GONE,
            null,
            View.INVISIBLE,
            null,
            PreferencesView::class.java);

    /**
     * Companion object of this enum class.
     */

    companion object {
        /**
         * Retrieves the type matching [value], falling back to [Profile].
         */

        fun valueOf(value: Int): ProfileEditPagerType {
            // This overload takes an Int. The enum's built-in valueOf(String) still exists and
            // throws on an unknown name.
            values().forEach {
                // This matches on value, not on ordinal. Any unknown number, such as 7 or -1,
                // yields Profile instead of throwing.
                if (it.value == value) return it
            }

            return Profile
        }
    }

    /**
     * Function responsible for retrieving the next [ProfileEditPagerType].
     */

    fun next(): ProfileEditPagerType {
        // next() stops at the end: Video.next() is Preferences, and Preferences.next() stays
        // Preferences. This relies on Preferences being declared last.
        return if(this.ordinal == ProfileEditPagerType.values().size-1) {
            Preferences
        } else {
            ProfileEditPagerType.values()[this.ordinal+1]
        }
    }

    /**
     * Function responsible for retrieving the previous [ProfileEditPagerType].
     */

    fun previous(): ProfileEditPagerType {
        // previous() stops at the start: Photos.previous() is Profile, and Profile.previous()
        // stays Profile. This relies on Profile being declared first.
        return if(this.ordinal == 0) {
            Profile
        } else {
            ProfileEditPagerType.values()[this.ordinal-1]
        }
    }
}
