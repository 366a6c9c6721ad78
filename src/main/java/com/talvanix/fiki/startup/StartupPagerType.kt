package com.talvanix.fiki.startup

import android.view.View

import com.talvanix.fiki.R
import com.talvanix.fiki.finish.FinishView
import com.talvanix.fiki.photos.PhotosView
import com.talvanix.fiki.preferences.PreferencesView
import com.talvanix.fiki.profile.ProfileView
import com.talvanix.fiki.video.FikiVideoView

/**
 * Enumeration defining all information utilized when instantiating and inspecting various aspects of each pager item in the
 * fiki pager adapter specific to the start-up guide. Declaration order is the pager order.
 *
 * @param value Required property indicating the pager item value index.
 * @param titleId Required property holding the title ID.
 * @param descriptionId Required property holding the description ID.
 * @param contentDescriptionId Required property holding the content description ID.
 * @param imageResId Indicates the resource ID to retrieve.
 * @param visibilityOfLeftButton Required property holding the visibility of the left button.
 * @param titleIdOfLeftButton Property holding the title ID of the left button.
 * @param visibilityOfRightButton Required property holding the visibility of the right button.
 * @param titleIdOfRightButton Property holding the title ID of the right button.
 * @param isSwipingEnabled Whether the user may page and use the header buttons on this item.
 * @param instanceToLoad Required property of the instance to be loaded by [StartupPagerAdapter].
 */
enum class StartupPagerType(val value: Int,
                            val titleId: Int,
                            val descriptionId: Int,
                            val contentDescriptionId: Int,
                            val imageResId: Int? = null,
                            val visibilityOfLeftButton: Int,
                            val titleIdOfLeftButton: Int?,
                            val visibilityOfRightButton: Int,
                            val titleIdOfRightButton: Int?,
                            val isSwipingEnabled: Boolean,
                            val instanceToLoad: Class<out Any>) {
    Startup(0, R.string.startup_title1, R.string.startup_description1, R.string.startup_accessibility1, null,
            View.INVISIBLE, null, View.INVISIBLE, null, true, StartupView::class.java),
    Profile(1, R.string.startup_title2, R.string.startup_description2, R.string.startup_accessibility2, null,
            View.INVISIBLE, null, View.VISIBLE, R.string.fa_arrow_right, true, ProfileView::class.java),
    Photos(2, R.string.startup_title3, R.string.startup_description3, R.string.startup_accessibility3, null,
            View.VISIBLE, R.string.fa_camera, View.INVISIBLE, null, true, PhotosView::class.java),
    Video(3, R.string.startup_title4, R.string.startup_description4, R.string.startup_accessibility4, null,
            View.VISIBLE, R.string.fa_video, View.INVISIBLE, null, true, FikiVideoView::class.java),
    Preferences(4, R.string.startup_title5, R.string.startup_description5, R.string.startup_accessibility5, null,
            View.INVISIBLE, null, View.VISIBLE, R.string.fa_arrow_right, true, PreferencesView::class.java),
    Finish(5, R.string.startup_title6, R.string.startup_description6, R.string.startup_accessibility6, null,
            View.INVISIBLE, null, View.INVISIBLE, null, true, FinishView::class.java);

    companion object {
        /**
         * Retrieves the type matching [value], falling back to [Startup].
         */
        fun valueOf(value: Int): StartupPagerType {
            values().forEach {
                if (it.value == value) return it
            }

            return Startup
        }
    }
}
