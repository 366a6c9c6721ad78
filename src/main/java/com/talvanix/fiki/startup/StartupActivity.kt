/*
 * Runs a six-page swipeable setup guide in a ViewPager and sends the user to the maps screen when
 * the guide is done. onCreate builds one presenter per page, and the presenter's index in
 * presenterList is the page position. That index drives the header, the swipe rules and the
 * visible/hidden callbacks. Activity results and permission grants go to the activity presenter
 * and to the photo and video presenters. onStop fires every page's hidden callback and then saves
 * changes through StartupActivityPresenter.
 */
package com.talvanix.fiki.startup

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Bundle
import android.support.v4.view.ViewPager

import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.common.GoogleCredentialsCallback
import com.talvanix.fiki.common.transformer.ZoomOutPageTransformer
import com.talvanix.fiki.common.ui.EnableViewPaging
import com.talvanix.fiki.finish.FinishViewPresenter
import com.talvanix.fiki.photos.PhotosViewPresenter
import com.talvanix.fiki.preferences.PreferenceActionConfirmationCallback
import com.talvanix.fiki.preferences.PreferencesViewPresenter
import com.talvanix.fiki.profile.ProfileActivity
import com.talvanix.fiki.profile.ProfileViewPresenter
import com.talvanix.fiki.router.FikiRouter
import com.talvanix.fiki.video.VideoViewPresenter
import kotlinx.android.synthetic.main.activity_startup.*

class StartupActivity : ProfileActivity(), PreferenceActionConfirmationCallback {

    // Assigned in onCreate, so it exists before onActivityResult passes it to the activity
    // presenter.
    private lateinit var callback: GoogleCredentialsCallback
    // Code of the most recent activity result. It starts as RESULT_OK, so the first onStart
    // triggers nothing. It is only overwritten by the next result.
    private var resultCode = Activity.RESULT_OK

    // Set only when the latest result was RESULT_OK, and cleared at the end of every onStart.
    private var didReceiveResultFromActivity: Boolean = false

    // Page index recorded on each page selection; onStart uses it to find the presenter to
    // refresh.
    private var currentPosition: Int = 0
    private lateinit var activityPresenter: StartupActivityPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_startup)

        createGoogleCredentialsCallback()

        activityPresenter = StartupActivityPresenter(FikiApplication.profileModelInteractor,
                FikiApplication.preferencesModelInteractor)

        val size = Point()
        windowManager.defaultDisplay.getSize(size)

        // Must run before updateHeaderView(0) and the adapter, because both read presenterList by
        // position.
        presenterList = createPresentersList()

        updateHeaderView(0)

        // The adapter gets the screen size measured above, and its trailing two-argument lambda
        // does nothing.
        viewPager.adapter = StartupPagerAdapter(this,
                size,
                presenterList) { _, _ -> }

        viewPager.setPageTransformer(true, ZoomOutPageTransformer())

        (viewPager as EnableViewPaging).setSwipingEnabled(true)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Each position maps to a StartupPagerType, and that type decides whether the
                // newly selected page allows swiping.
                val isSwipingEnabled = StartupPagerType.valueOf(position).isSwipingEnabled
                onEnableSwiping(isSwipingEnabled)
                updateHeaderView(position)
                hideKeyboard()
                // Pages learn they are shown only through this callback, which is null-safe
                // because presenters may leave it unset.
                presenterList[position].onVisibleCallback?.invoke()
                currentPosition = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // Refreshes the current page after returning from another screen without a RESULT_OK. For
        // example, a canceled picker sets resultCode to RESULT_CANCELED and leaves the flag false,
        // so the page's visible callback runs. An OK result sets the flag, so the refresh is
        // skipped once.
        if (!didReceiveResultFromActivity && resultCode != Activity.RESULT_OK) {
            presenterList[currentPosition].onVisibleCallback?.invoke()
        }
        didReceiveResultFromActivity = false
    }

    override fun onStop() {
        // map is used only for its side effects; every presenter's hidden callback runs before the
        // save.
        presenterList.map { it.onHiddenCallback?.invoke() }
        activityPresenter.saveChanges()
        super.onStop()
    }

    override fun onBackPressed() {
        // On the first page the normal back handling runs; on any later page back moves one page
        // left instead.
        if (viewPager.currentItem == 0) {
            super.onBackPressed()
        } else {
            viewPager.currentItem = viewPager.currentItem - 1
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // The presenter writes its state into the bundle before the base class saves its own.
        activityPresenter.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        activityPresenter.onRestoreInstanceState(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        this.resultCode = resultCode
        // Marks the result as handled so the next onStart does not also refresh the page.
        didReceiveResultFromActivity = resultCode == Activity.RESULT_OK

        // The same result is offered in turn to the activity presenter, the video presenter and
        // the photos presenter, each of which can check requestCode itself.
        activityPresenter.onActivityResult(this, requestCode, resultCode, data, callback)

        videoViewPresenter.onActivityResult(requestCode, resultCode, data,
                waitCallback,
                progressCallback, {
            unbindAlert()

            // The success text is shown through showError, which is the only message display used
            // in this class.
            showError(getString(R.string.successfully_uploaded_video))

            videoViewPresenter.onReceivedVideoCallback?.invoke(it)
        }, {
            unbindAlert()

            if (it.message != null) {
                showError(it.message!!)
            }
        })

        photosViewPresenter.onActivityResult(requestCode, resultCode, data,
                waitCallback,
                progressCallback, {
            unbindAlert()
            // After photos are added, the page now in view is re-notified so it can reload.
            presenterList[viewPager.currentItem].onVisibleCallback?.invoke()
        }, {
            unbindAlert()

            if (it.message != null) {
                showError(it.message!!)
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Only the first grant result is checked. If the results are empty or the first permission
        // is denied, nothing happens, and the base class is not called.
        if (grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                // All four of these request codes lead to the same photo intent.
                FikiRouter.VideoRequest, FikiRouter.PhotoRequest, FikiRouter.RequestCamera, FikiRouter.VideoGalleryRequest -> {
                    launchPhotoIntent()
                }
                FikiRouter.PhotoGalleryRequest, FikiRouter.RequestReadExternalStorage -> {
                    launchPhotoGalleryIntent()
                }
                FikiRouter.RequestWriteExternalStorage -> {
                    // Nothing to launch for this request code.
                }
                else -> {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                }
            }
        }
    }

    private fun createGoogleCredentialsCallback() {
        callback = object : GoogleCredentialsCallback {
            override fun onDownloadLocation() {
                // The user is asked to confirm first. On sign-in, the Play Store opens for the
                // Google Play services package and a wait dialog is shown.
                FikiApplication.router.launchAlert(this@StartupActivity,
                        R.string.confirm_sign_into_gogle_play_title,
                        R.string.confirm_sign_into_gogle_play_message,
                        positiveText = getString(R.string.sign_in),
                        negativeText = getString(R.string.cancel),
                        positiveCallback = {
                            FikiApplication.router.launchGooglePlayStore(applicationContext, "com.google.android.gms")
                            launchWaitDialog(R.string.launching_google_play_store)
                        })
            }

            override fun onPermissionsRequested() {
            }

            override fun onPermissionDenied() {
            }

            override fun onCredentialsSaved() {
            }

            override fun onCredentialsReceived(userName: String, password: String?) {
            }

            // Of the callback's methods, only this one and onDownloadLocation do anything. A
            // failure is shown only when it carries a message.
            override fun onFailure(t: Throwable) {
                unbindAlert()

                if (t.message != null) {
                    showError(t.message!!)
                }
            }
        }
    }

    private fun createPresentersList(): MutableList<StartupViewAbstractPresenter> {
        // Each presenter gets enable-swipe, disable-swipe, next and guide-completed actions, so
        // any page can lock paging or finish the guide early.
        val startupPresenter = StartupViewPresenter(FikiApplication.fontUtility, { onEnableSwiping(true) }, { onEnableSwiping(false) }, { onNext() }) { onStartUpGuideCompleted() }
        // The profile, photos and video presenters are stored in base-class fields, which
        // onActivityResult later reads directly.
        profileViewPresenter = ProfileViewPresenter(FikiApplication.profileModelInteractor, FikiApplication.fikiDateFormatter, FikiApplication.fontUtility, {}, { onEnableSwiping(true) }, { onEnableSwiping(false) }, { onNext() }) { onStartUpGuideCompleted() }
        photosViewPresenter = PhotosViewPresenter(this, FikiApplication.photosModelInteractor, { onPhotoRequest() }, { showError(it) }, {}, { FikiApplication.router.showMediaInFullScreen(this, it, true) }, FikiApplication.fontUtility, { onEnableSwiping(true) }, { onEnableSwiping(false) }, { onMonitorUploadProgress() }) { onStartUpGuideCompleted() }
        videoViewPresenter = VideoViewPresenter(FikiApplication.videoModelInteractor, { onVideoRequest(it) }, this, FikiApplication.fontUtility, { onEnableSwiping(true) }, { onEnableSwiping(false) }, { onMonitorUploadProgress() }) { onStartUpGuideCompleted() }
        val preferencesPresenter = PreferencesViewPresenter(FikiApplication.userModelInteractor, FikiApplication.fontUtility, { onEnableSwiping(true) }, { onEnableSwiping(false) }, { onNext() }) { onStartUpGuideCompleted() }
        val finishPresenter = FinishViewPresenter(FikiApplication.fontUtility, { onEnableSwiping(true) }, { onEnableSwiping(false) }, { onNext() }) { onStartUpGuideCompleted() }

        videoViewPresenter.onSelectionCallback = { fikiUserMedia ->
            FikiApplication.router.showMediaInFullScreen(this, fikiUserMedia, true)
        }

        // List order sets page order: startup at 0, profile 1, photos 2, video 3, preferences 4,
        // finish 5.
        return mutableListOf(startupPresenter, profileViewPresenter, photosViewPresenter, videoViewPresenter, preferencesPresenter, finishPresenter)
    }

    // The photo source is chosen from three buttons: the positive one takes a picture, the
    // negative one opens the gallery and neutral cancels.
    private fun onPhotoRequest() {
        FikiApplication.router.launchAlert(this,
                R.string.select_image_title,
                R.string.select_image_message,
                getString(R.string.take_picture),
                getString(R.string.choose_from_gallery),
                getString(R.string.cancel),
                positiveCallback = { onTakePhoto() },
                negativeCallback = { onChooseFromLibrary() },
                neutralCallback = { })
    }

    // Header buttons follow the swipe state, so a locked page cannot be left through the header
    // either.
    private fun onEnableSwiping(isEnabled: Boolean) {
        (viewPager as EnableViewPaging).setSwipingEnabled(isEnabled)
        headerView.enableLeftButton(isEnabled)
        headerView.enableRightButton(isEnabled)
    }

    private fun onNext() {
        // Advances while a later page exists. With six presenters, item 4 goes to 5, and on item 5
        // the guide completes instead.
        if (viewPager.currentItem < presenterList.size - 1) {
            viewPager.currentItem = viewPager.currentItem + 1
        } else {
            activityPresenter.onStartupCompleted()
            onStartUpGuideCompleted()
        }
    }

    private fun onStartUpGuideCompleted() {
        // Stored so the next launch goes past the guide.
        activityPresenter.onStartupCompleted()
        // The launch is posted to the UI thread, so presenters may report completion from any
        // thread.
        runOnUiThread {
            FikiApplication.router.launchMapsActivity(applicationContext)
        }
    }

    private fun updateHeaderView(position: Int) {
        // Title, button visibility, labels and actions all come from the page's presenter, and
        // both buttons are bound unselected.
        val presenter = presenterList[position]
        headerView.bindTitle(getString(presenter.title))
        headerView.bindLeftButton(presenter.visibilityOfLeftButton,
                presenter.titleIdOfLeftButton,
                isSelected = false,
                fontUtility = FikiApplication.fontUtility,
                callback = presenter.callbackForLeftButton)
        headerView.bindRightButton(presenter.visibilityOfRightButton,
                presenter.titleIdOfRightButton,
                isSelected = false,
                fontUtility = FikiApplication.fontUtility,
                callback = presenter.callbackForRightButton)
    }

    // Each confirmation method shows an alert with confirm and cancel labels and passes
    // onConfirmed to it. Nothing in this method runs the action itself.
    override fun confirmFacebookLogout(onConfirmed: () -> Unit) {
        FikiApplication.router.launchAlert(this,
                R.string.confirm_facebook_logout_title,
                R.string.confirm_facebook_logout_message,
                getString(R.string.confirm),
                 getString(R.string.cancel),
                onConfirmed)
    }

    override fun confirmInstagramLogout(onConfirmed: () -> Unit) {
        FikiApplication.router.launchAlert(this,
                R.string.confirm_instagram_logout_title,
                R.string.confirm_instagram_logout_message,
                getString(R.string.confirm),
                getString(R.string.cancel),
                onConfirmed)
    }

    override fun confirmFacebookUnlink(onConfirmed: () -> Unit) {
        FikiApplication.router.launchAlert(this,
                R.string.confirm_facebook_unlink_title,
                R.string.confirm_facebook_unlink_message,
                getString(R.string.confirm),
                getString(R.string.cancel),
                onConfirmed)
    }

    override fun confirmInstagramUnlink(onConfirmed: () -> Unit) {
        FikiApplication.router.launchAlert(this,
                R.string.confirm_instagram_unlink_title,
                R.string.confirm_instagram_unlink_message,
                getString(R.string.confirm),
                getString(R.string.cancel),
                onConfirmed)
    }
}
