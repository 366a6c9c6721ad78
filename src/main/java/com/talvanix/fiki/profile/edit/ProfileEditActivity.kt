/*
 * Runs a four-page swipeable profile editor (profile, photos, video, preferences) whose pages are
 * backed by a presenter list built once in onCreate. Pager position is also the index into
 * presenterList, so the header, tab labels and show/hide callbacks all look presenters up by
 * position. currentPosition remembers the previous page so its hidden callback fires before the
 * new page's visible callback. Results from launched activities go to the edit presenter and to
 * the video and photo presenters. Leaving by back press goes through saveChanges first.
 */
package com.talvanix.fiki.profile.edit

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.ViewPager

import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.common.GoogleCredentialsCallback
import com.talvanix.fiki.common.transformer.ZoomOutPageTransformer
import com.talvanix.fiki.common.ui.EnableViewPaging
import com.talvanix.fiki.photos.PhotosViewPresenter
import com.talvanix.fiki.preferences.PreferenceActionConfirmationCallback
import com.talvanix.fiki.preferences.PreferencesViewPresenter
import com.talvanix.fiki.profile.ProfileActivity
import com.talvanix.fiki.profile.ProfileViewPresenter
import com.talvanix.fiki.router.FikiRouter
import com.talvanix.fiki.startup.StartupPagerType
import com.talvanix.fiki.startup.StartupViewAbstractPresenter
import com.talvanix.fiki.video.VideoViewPresenter
import kotlinx.android.synthetic.main.activity_profile.*

class ProfileEditActivity : ProfileActivity(), PreferenceActionConfirmationCallback {

    /*
     *****************************************************************************************************
     * Fields
     *****************************************************************************************************
     */
    private lateinit var callback: GoogleCredentialsCallback
    // Handles saving on back press, instance state and activity results, the last together with
    // the Google credentials callback.
    private lateinit var activityPresenter: ProfileEditActivityPresenter
    // Index into presenterList of the page last selected; starts at 0 to match updateHeaderView(0)
    // in onCreate.
    private var currentPosition = 0
    // Result code of the last onActivityResult; starts at RESULT_OK so the first onStart does not
    // re-invoke a visible callback.
    private var resultCode = Activity.RESULT_OK
    // True only when the last result was RESULT_OK; onStart reads it once and clears it.
    private var didReceiveResultFromActivity = false

    /*
     *****************************************************************************************************
     * ProfileActivity implementation
     *****************************************************************************************************
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile)
        // Must run before any onActivityResult, which passes callback on to the presenter.
        createGoogleCredentialsCallback()
        activityPresenter = ProfileEditActivityPresenter(FikiApplication.profileModelInteractor,
            FikiApplication.preferencesModelInteractor)

        // Screen size, filled in by getSize and handed to the pager adapter.
        var point = Point()
        windowManager.defaultDisplay.getSize(point)

        // Built before updateHeaderView and the adapter, both of which index into presenterList.
        presenterList = createPresentersList()
        updateHeaderView(0)
        viewPager.adapter = ProfileEditPagerAdapter(this, point, presenterList) { _, _ -> }
        viewPager.setPageTransformer(true, ZoomOutPageTransformer())
        tabLayout.setupWithViewPager(viewPager, true)
        (viewPager as EnableViewPaging).setSwipingEnabled(true)
        // Keeps swiping, header, keyboard and presenter visibility in step with the selected page.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Maps the position to a page type whose isSwipingEnabled decides whether this
                // page may be swiped away from.
                val page = StartupPagerType.valueOf(position)
                onEnableSwiping(page.isSwipingEnabled)
                updateHeaderView(position)
                hideKeyboard()
                // The old index is used before currentPosition is overwritten; updating it first
                // would skip the hidden callback for the page being left.
                presenterList[currentPosition].onHiddenCallback?.invoke()
                presenterList[position].onVisibleCallback?.invoke()
                currentPosition = position
            }
        })
        // Four tab labels in the same order as the presenters in createPresentersList.
        tabLayout.bind(FikiApplication.fontUtility, listOf(R.string.fa_user,
            R.string.fa_camera,
            R.string.fa_video,
            R.string.fa_user_cog))
    }

    override fun onStart() {
        super.onStart()
        // Example: a launched activity returns RESULT_CANCELED, so the flag stays false and
        // resultCode is not OK, and the current page's visible callback runs again to undo
        // onStop's hidden callback. After RESULT_OK the flag is true and this is skipped.
        if (!didReceiveResultFromActivity && resultCode != Activity.RESULT_OK) {
            presenterList[currentPosition].onVisibleCallback?.invoke()
        }
        // Clearing the flag limits its effect to the onStart right after a result.
        didReceiveResultFromActivity = false
    }

    override fun onStop() {
        super.onStop()
        // Every presenter is told it is hidden, not only the current one; the mapped list is not
        // used.
        presenterList.map { presenter -> presenter.onHiddenCallback?.invoke() }
    }

    override fun onBackPressed() {
        // Both lambdas call super.onBackPressed, so the screen closes whichever of the two
        // outcomes saveChanges reports.
        activityPresenter.saveChanges({ super.onBackPressed() }, { super.onBackPressed() })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The presenter writes its state before super saves the view hierarchy.
        activityPresenter.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The presenter restores after super has restored the views.
        activityPresenter.onRestoreInstanceState(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        this.resultCode = resultCode
        // Read by onStart to decide whether to re-show the current page.
        didReceiveResultFromActivity = resultCode == Activity.RESULT_OK
        // Every result goes to all three presenters whatever its requestCode.
        activityPresenter.onActivityResult(this, requestCode, resultCode, data, callback)
        // On a successful video upload the wait alert is dismissed, the success text is shown
        // through showError and the media is passed to onReceivedVideoCallback.
        videoViewPresenter.onActivityResult(requestCode, resultCode, data, waitCallback, progressCallback, { media ->
            unbindAlert()
            showError(getString(R.string.successfully_uploaded_video))
            videoViewPresenter.onReceivedVideoCallback?.invoke(media)
        }, { throwable ->
            unbindAlert()
            // An error without a message only dismisses the alert; nothing is shown.
            throwable.message?.let { showError(it) }
        })
        // After a successful photo result the current page is refreshed by calling its visible
        // callback again.
        photosViewPresenter.onActivityResult(requestCode, resultCode, data, waitCallback, progressCallback, { _ ->
            unbindAlert()
            presenterList[viewPager.currentItem].onVisibleCallback?.invoke()
        }, { throwable ->
            unbindAlert()
            throwable.message?.let { showError(it) }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first grant result is checked; an empty or denied result does nothing and is
        // not passed to super.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                // All four of these codes open the same photo intent.
                FikiRouter.VideoRequest, FikiRouter.PhotoRequest, FikiRouter.RequestCamera, FikiRouter.VideoGalleryRequest -> {
                    launchPhotoIntent()
                }

                FikiRouter.PhotoGalleryRequest, FikiRouter.RequestReadExternalStorage -> {
                    launchPhotoGalleryIntent()
                }

                // Granting write storage needs no follow-up here.
                FikiRouter.RequestWriteExternalStorage -> {}
                else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /*
     *****************************************************************************************************
     * Private methods
     *****************************************************************************************************
     */
    private fun createGoogleCredentialsCallback() {
        // Only onFailure and onDownloadLocation act; the other callbacks are left empty.
        callback = object : GoogleCredentialsCallback {
            override fun onFailure(t: Throwable) {
                unbindAlert()
                t.message?.let { showError(it) }
            }

            override fun onPermissionsRequested() {}
            override fun onPermissionDenied() {}
            override fun onDownloadLocation() {
                // On confirm, opens the Play Store page for the Google Play services package and
                // shows a wait dialog.
                FikiApplication.router.launchAlert(this@ProfileEditActivity, R.string.confirm_sign_into_gogle_play_title,
                    R.string.confirm_sign_into_gogle_play_message, getString(R.string.sign_in),
                    getString(R.string.cancel), {
                        FikiApplication.router.launchGooglePlayStore(applicationContext,
                            "com.google.android.gms")
                        launchWaitDialog(R.string.launching_google_play_store)
                    })
            }

            override fun onCredentialsReceived(userName: String, password: String?) {}
            override fun onCredentialsSaved() {}
        }
    }

    // Order matters: profile at 0, photos at 1, video at 2 and preferences at 3 must match the tab
    // labels and the page types from StartupPagerType.
    private fun createPresentersList(): MutableList<StartupViewAbstractPresenter> {
        // These presenters are stored in properties not declared in this class, which
        // onActivityResult also uses.
        profileViewPresenter =
            ProfileViewPresenter(FikiApplication.profileModelInteractor,
                FikiApplication.fikiDateFormatter,
                FikiApplication.fontUtility, {},
                { onEnableSwiping(true) },
                { onEnableSwiping(false) },
                { onNext() },
                { onStartUpGuideCompleted() })
        photosViewPresenter =
            PhotosViewPresenter(this,
                FikiApplication.photosModelInteractor, { onPhotoRequest() },
                { message: String ->
                    showError(message)
                }, {},
                { media: FikiUserMedia ->
                    FikiApplication.router.showMediaInFullScreen(this, media, true)
                }, FikiApplication.fontUtility, { onEnableSwiping(true) },
                { onEnableSwiping(false) },
                { onMonitorUploadProgress() },
                { onStartUpGuideCompleted() })
        videoViewPresenter =
            VideoViewPresenter(FikiApplication.videoModelInteractor,
                { uri: Uri -> onVideoRequest(uri) },
                this, FikiApplication.fontUtility, { onEnableSwiping(true) },
                { onEnableSwiping(false) },
                { onMonitorUploadProgress() },
                { onStartUpGuideCompleted() })
        preferencesViewPresenter = PreferencesViewPresenter(FikiApplication.userModelInteractor,
            FikiApplication.fontUtility,
            { onEnableSwiping(true) },
            { onEnableSwiping(false) },
            { onNext() },
            { onStartUpGuideCompleted() })

        // Selecting a video shows it full screen, as the photos presenter does for photos.
        videoViewPresenter.onSelectionCallback = { media: FikiUserMedia ->
            FikiApplication.router.showMediaInFullScreen(this, media, true)
        }

        // create list
        var list = mutableListOf<StartupViewAbstractPresenter>()
        list.add(profileViewPresenter)
        list.add(photosViewPresenter)
        list.add(videoViewPresenter)
        list.add(preferencesViewPresenter)
        return list
    }

    // Three-button alert: take a picture, choose from the gallery, or cancel, which does nothing.
    private fun onPhotoRequest() {
        FikiApplication.router.launchAlert(this, R.string.select_image_title, R.string.select_image_message,
            getString(R.string.take_picture), getString(R.string.choose_from_gallery), getString(R.string.cancel), {
                onTakePhoto()
            }, {
                onChooseFromLibrary()
            }, {})
    }

    // Swiping and both header buttons are toggled together, so a page can lock all navigation at
    // once.
    private fun onEnableSwiping(enable: Boolean) {
        (viewPager as EnableViewPaging).setSwipingEnabled(enable)
        headerView.enableLeftButton(enable)
        headerView.enableRightButton(enable)
    }

    private fun onNext() {        // go to the next page, or finish after the last one
        // With four presenters, positions 0 to 2 advance by one; position 3 completes the guide
        // instead.
        if (viewPager.currentItem < presenterList.size - 1) {
            viewPager.currentItem = viewPager.currentItem + 1
        } else {
            // Uses the same completion path as the presenters' own completion callbacks.
            runOnUiThread(Runnable {
                onStartUpGuideCompleted()
            })
        }
    }

    // Posted with runOnUiThread so the maps screen can be launched from any presenter callback.
    private fun onStartUpGuideCompleted() {
        runOnUiThread(Runnable {
            FikiApplication.router.launchMapsActivity(applicationContext)
        })
    }

    // Title and both header buttons come from the presenter at position; the same false flag is
    // passed for both buttons.
    private fun updateHeaderView(position: Int) {
        val abstractPresenter = presenterList[position]
        headerView.bindTitle(getString(abstractPresenter.title))
        headerView.bindLeftButton(
            abstractPresenter.visibilityOfLeftButton,
            abstractPresenter.titleIdOfLeftButton,
            false,
            FikiApplication.fontUtility,
            abstractPresenter.callbackForLeftButton
        )
        headerView.bindRightButton(
            abstractPresenter.visibilityOfRightButton,
            abstractPresenter.titleIdOfRightButton,
            false,
            FikiApplication.fontUtility,
            abstractPresenter.callbackForRightButton
        )
    }

    /*
     *****************************************************************************************************
     * PreferenceActionConfirmationCallback implementation
     *****************************************************************************************************
     */
    override fun confirmFacebookLogout(onConfirmed: () -> Unit) {
        // Each confirmation shows a confirm/cancel alert; onConfirmed runs only on confirm, and
        // cancel does nothing.
        FikiApplication.router.launchAlert(this, R.string.confirm_facebook_logout_title, R.string.confirm_facebook_logout_message, getString(R.string.confirm), getString(R.string.cancel)) { onConfirmed() }
    }

    override fun confirmFacebookUnlink(onConfirmed: () -> Unit) {
        // Same pattern as confirmFacebookLogout, with the unlink texts.
        FikiApplication.router.launchAlert(this, R.string.confirm_facebook_unlink_title, R.string.confirm_facebook_unlink_message, getString(R.string.confirm), getString(R.string.cancel)) { onConfirmed() }
    }

    override fun confirmInstagramLogout(onConfirmed: () -> Unit) {
        // Same confirm/cancel alert, here for Instagram logout.
        FikiApplication.router.launchAlert(this, R.string.confirm_instagram_logout_title, R.string.confirm_instagram_logout_message, getString(R.string.confirm), getString(R.string.cancel)) { onConfirmed() }
    }

    override fun confirmInstagramUnlink(onConfirmed: () -> Unit) {
        // Same confirm/cancel alert, here for Instagram unlink.
        FikiApplication.router.launchAlert(this, R.string.confirm_instagram_unlink_title, R.string.confirm_instagram_unlink_message, getString(R.string.confirm), getString(R.string.cancel)) { onConfirmed() }
    }
}
