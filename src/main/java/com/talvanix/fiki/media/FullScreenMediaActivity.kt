/*
 * Base activity for full-screen media, with a header offering set-as-profile and delete actions.
 * onCreate builds the presenter first, so subclasses must call super.onCreate before
 * updateHeaderView, because the button callbacks use that presenter. The header reads its ids and
 * flags from the launching intent's extras. On success, each action writes the action type and
 * user media id back into that same intent, returns it with RESULT_OK and finishes. A failure that
 * has a message is shown through showError.
 */
package com.talvanix.fiki.media

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.common.BaseActivity
import com.talvanix.fiki.common.BundleKeys
import com.talvanix.fiki.common.ui.HeaderView
import com.talvanix.fiki.photos.PhotosViewPresenter
import com.talvanix.fiki.router.FikiRouter

open class FullScreenMediaActivity : BaseActivity() {

    private lateinit var presenter: PhotosViewPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createPresenter()
    }

    fun updateHeaderView(headerView: HeaderView) {
        // These defaults hold when a key is absent: userMediaId -1, mediaId 1 and both flags
        // false, so a bare intent leaves the header invisible.
        var userMediaId: Long = -1L
        var mediaId: Int = 1
        var isProfileImage = false
        var canEditSelectedMedia = false
        intent.extras.keySet().forEach {
            when (it) {
                BundleKeys.IsProfileImageKey -> isProfileImage = intent.extras.getBoolean(it)
                BundleKeys.UserMediaIdProvidedKey -> userMediaId = intent.extras.getLong(it)
                BundleKeys.MediaIdProvidedKey -> mediaId = intent.extras.getInt(it)
                BundleKeys.IsMediaEditable -> canEditSelectedMedia = intent.extras.getBoolean(it)
            }
        }

        headerView.visibility = if(!canEditSelectedMedia) View.INVISIBLE else View.VISIBLE

        headerView.bindTitle("")
        // The star's selected state shows whether this media is already the profile image.
        headerView.bindLeftButton(View.VISIBLE, R.string.fa_star, isProfileImage, FikiApplication.fontUtility) {
            this.onProfileImageSelected(userMediaId)
        }
        headerView.bindRightButton(View.VISIBLE, R.string.fa_trash, false, FikiApplication.fontUtility) {
            this.confirmToDeleteSelectedImage(userMediaId, mediaId)
        }

        // The inner buttons get no label or action here and stay invisible.
        headerView.bindInnerLeftButton(View.INVISIBLE, null, false, FikiApplication.fontUtility, null)
        headerView.bindInnerRightButton(View.INVISIBLE, null, false, FikiApplication.fontUtility, null)
    }

    private fun onProfileImageSelected(userMediaId: Long) {
        presenter.setDefaultProfileMedia(userMediaId,
                {
                    intent.putExtra(BundleKeys.FikiMediaActionKey, FikiRouter.ProfileMediaSelected)
                    intent.putExtra(BundleKeys.UserMediaIdProvidedKey, userMediaId)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                },
                { t -> t.message?.let { showError(it) } })
    }

    /**
     * The trash button only opens the alert; deletion runs from the alert's callback.
     */
    private fun confirmToDeleteSelectedImage(userMediaId: Long, mediaId: Int) {
        FikiApplication.router.launchAlert(this, R.string.confirm_delete_image_title, R.string.confirm_delete_image_message,
                getString(R.string.delete), getString(R.string.cancel)) { deleteSelectedImage(userMediaId, mediaId) }
    }

    private fun deleteSelectedImage(userMediaId: Long, mediaId: Int) {
        presenter.deleteUserMedia(userMediaId, mediaId,
                {
                    val profileMedia = FikiApplication.fikiDataStore.userProfile?.profileMedia
                    // The cached profile media is cleared only when both ids match the deleted
                    // item. For example, deleting mediaId 7 with userMediaId 42 clears it only if
                    // the profile holds 7 and 42.
                    if(profileMedia?.mediaId == mediaId &&
                            profileMedia.userMediaId == userMediaId) {
                        FikiApplication.fikiDataStore.userProfile?.profileMedia = null
                    }
                    intent.putExtra(BundleKeys.FikiMediaActionKey, FikiRouter.MediaDeleted)
                    intent.putExtra(BundleKeys.UserMediaIdProvidedKey, userMediaId)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                },
                { t -> t.message?.let { showError(it) } })
    }

    /**
     * Among the presenter's callbacks, one shows an error message, one finishes the activity and
     * the rest do nothing.
     */
    private fun createPresenter() {
        presenter = PhotosViewPresenter(
                this,
                FikiApplication.photosModelInteractor,
                { },
                { errorMessage -> showError(errorMessage) },
                { finish() },
                { _ -> },
                FikiApplication.fontUtility,
                { },
                { },
                { },
                { }
        )
    }
}
