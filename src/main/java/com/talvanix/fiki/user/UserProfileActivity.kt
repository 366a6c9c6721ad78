/*
 * Shows another user's profile read-only and lets the signed-in user like, dislike or message
 * them. On each start it sends the user to the splash screen if no signed-in id is stored;
 * otherwise it builds a presenter and requests the profile named by the intent's user id extra
 * while a wait dialog shows. When the profile arrives, the view is bound and the like, dislike and
 * message handlers are wired. Those handlers reuse the same presenter and read the recipient id
 * from the intent again.
 */
package com.talvanix.fiki.user

import android.graphics.Point
import android.os.Bundle
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiUserProfile
import com.talvanix.fiki.common.BaseActivity
import com.talvanix.fiki.common.BundleKeys
import com.talvanix.fiki.common.ConfMediaType
import com.talvanix.fiki.profile.read.ProfileReadOnlyView

class UserProfileActivity : BaseActivity() {

    /**
     * Assigned in onCreate, so it is ready before onStart triggers the profile request that binds
     * it.
     */
    private lateinit var profileView: ProfileReadOnlyView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)

        profileView = findViewById<ProfileReadOnlyView>(R.id.profileView)
    }

    override fun onStart() {
        super.onStart()

        val fikiDataStore = FikiApplication.fikiDataStore
        // With no stored user id, the splash screen is launched and the early return skips the
        // profile request.
        fikiDataStore.userId ?: run {
            FikiApplication.router.launchSplashActivity(applicationContext)
            return
        }
        // Runs on every onStart, so returning to this screen requests the profile again and
        // replaces the presenter.
        retrievePersonOfInterest()
    }

    private fun retrievePersonOfInterest() {

        val userIdToRequest = this.intent.extras.getLong(BundleKeys.UserIdProvidedKey)
        val size = Point()

        launchWaitDialog(R.string.retrieving_users_profile)
        // The display size is read before the request and handed unchanged to profileView.bind
        // when the profile arrives.
        windowManager.defaultDisplay.getSize(size)
        // The presenter is created here, before any use of it in onUserProfileReceived or the
        // feedback handlers.
        presenter = UserProfilePresenter(FikiApplication.newUserProfileInteractor())
        presenter.onSelectionCallback = {
            FikiApplication.router.showMediaInFullScreen(this@UserProfileActivity, it, false)
        }
        // On failure the wait dialog is dismissed, but an error is shown only when the throwable
        // carries a non-null message.
        presenter.getUserProfile(userIdToRequest, {
            onUserProfileReceived(it, size)
        }, { throwable ->
            unbindAlert()
            throwable.message?.let {
                showError(message = it)
            }
        })
    }

    private var didReceiveUserProfile = false
    private lateinit var presenter: UserProfilePresenter
    private fun onUserProfileReceived(user: FikiUserProfile, size: Point) {
        // A null flag from the profile counts as disabled.
        var doEnableMessaging = user.isMessagingEnabled ?: false
        var doEnableRating = user.isRatingEnabled ?: false

        didReceiveUserProfile = true
        // The view is bound before the feedback callbacks and enablers are applied to it.
        profileView.bind(presenter, size, user, { _, _ ->})

        // Feedback callbacks
        profileView.bindFeedbackCallbacks(messageSelectedCallback = {
            onMessageSelectedCallback(user)
        }, likeSelectedCallback = {
            onLikeSelectedCallback(it)
        }, dislikeSelectedCallback = {
            onDislikeSelectedCallback(it)
        })
        // End feedback


        // Feedback enablers
        profileView.enableRating(doEnableRating)
        profileView.enableMessaging(doEnableMessaging)

        // The like state and profile image load only when the nested user object and its id are
        // both non-null.
        user.user?.userId?.let {
            profileView.updateRatingsUiState(presenter.isPersonLiked())
            profileView.loadProfileImage()
        }

        // Dismisses the wait dialog opened in retrievePersonOfInterest.
        unbindAlert()

        // A disabled or null rating flag still shows the loaded profile, followed by an error
        // message.
        if (!doEnableRating) {
            showError(message = getString(R.string.user_interaction_disabled))
        }
    }

    // user interaction callbacks
    private fun onLikeSelectedCallback(successCallback: () -> Unit) {
        val recipientId = this.intent.extras.getLong(BundleKeys.UserIdProvidedKey)
        // The view's success callback is wrapped in runOnUiThread, so it runs on the main thread
        // whichever thread the presenter reports on.
        presenter.like(recipientId, {
            runOnUiThread {
                successCallback.invoke()
            }
        }, {
            it.message?.let { message ->
                showError(message)
            }
        })
    }

    private fun onDislikeSelectedCallback(successCallback: () -> Unit) {
        val recipientId = this.intent.extras.getLong(BundleKeys.UserIdProvidedKey)
        // Same flow as liking, but through presenter.dislike.
        presenter.dislike(recipientId, {
            runOnUiThread {
                successCallback.invoke()
            }
        }, {
            it.message?.let { message ->
                showError(message)
            }
        })
    }

    private fun onMessageSelectedCallback(user: FikiUserProfile) {
        // The signed-in user is the sender; if that id is null, no chat opens.
        val senderId = FikiApplication.fikiDataStore.userId
        val recipientId = this.intent.extras.getLong(BundleKeys.UserIdProvidedKey)

        runOnUiThread {
            senderId?.let {
                var userName: String? = null

                var profileImage: String? = null

                user.userMedia?.let {
                    // Only scans while a non-null, empty URL is held
                    val iterator = it.listIterator()
                    while (iterator.hasNext() && profileImage?.isEmpty() == true) {
                        val userMedia = iterator.next()
                        userMedia.mediaUrl?.let {
                            val mediaType = userMedia.mediaId
                            if (mediaType == ConfMediaType.Video.value) {
                                profileImage = userMedia.mediaUrl
                            }
                        }
                    }
                }

                // Without a user name from the nested user object, the chat screen is not
                // launched.
                user.user?.let { user ->
                    user.userName?.let { userName = it }
                }

                userName?.let {
                    // Passes the signed-in user's default image URL and the presenter's profile
                    // image URL for the other person.
                    FikiApplication.router.launchChatActivity(
                            this@UserProfileActivity.applicationContext,
                            senderId,
                            recipientId,
                            it,
                            FikiApplication.fikiDataStore.userProfile?.defaultImage?.mediaUrl,
                            presenter.getProfileImage()?.mediaUrl
                    )
                }

            }
        }
    }

}
