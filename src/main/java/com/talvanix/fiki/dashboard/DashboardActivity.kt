/*
 * Hosts a five-page ViewPager (notifications, profile, messages, preferences and help) with a tab
 * strip and a shared header, and routes the pages' selections and account actions to other
 * screens. onCreate first builds the presenters and the click callbacks, then the pager adapter,
 * the layout, the Google credentials callback, the tabs and the header. presenterList,
 * callbackList, the tab icons and the fixed indices 0 and 2 in the header callbacks all use the
 * same page order. When the selected page changes, or the activity starts or stops, the
 * presenters' hidden and visible callbacks fire, and the header is redrawn from
 * DashboardActivityPresenter for the page's position. Log out, deactivation, Google credential
 * removal and the Facebook and Instagram actions each ask for confirmation through a router alert
 * first.
 */
package com.talvanix.fiki.dashboard

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View

import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiNotification
import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.api.model.FikiUserProfileMessage
import com.talvanix.fiki.common.BaseActivity
import com.talvanix.fiki.common.FikiViewPresentationMarker
import com.talvanix.fiki.common.GoogleCredentialsCallback
import com.talvanix.fiki.common.transformer.ZoomOutPageTransformer
import com.talvanix.fiki.dashboard.messages.MessagesViewPresenter
import com.talvanix.fiki.dashboard.notifications.NotificationsViewPresenter
import com.talvanix.fiki.help.HelpPageType
import com.talvanix.fiki.help.HelpViewPresenter
import com.talvanix.fiki.preferences.PreferenceActionConfirmationCallback
import com.talvanix.fiki.preferences.PreferencesPageType
import com.talvanix.fiki.preferences.PreferencesViewPresenter
import com.talvanix.fiki.router.FikiRouter
import com.talvanix.fiki.user.UserProfilePresenter
import kotlinx.android.synthetic.main.activity_dashboard.*

class DashboardActivity : BaseActivity(), PreferenceActionConfirmationCallback {

    private lateinit var dashboardPagerAdapter: DashboardPagerAdapter
    // Presenters in page order: 0 notifications, 1 profile, 2 messages, 3 preferences, 4 help;
    // pages are looked up here by position.
    private lateinit var presenterList: List<FikiViewPresentationMarker>
    // Click callbacks in the same order as presenterList, passed with it to the pager adapter.
    private lateinit var callbackList: List<Any>
    // Holds the previously selected page until onPageSelected has sent it the hidden callback,
    // then takes the new position.
    private var pagePosition = 0 // position of the view pager
    // Set inside createPresenters; the preference callback and the pager both rely on it.
    internal lateinit var preferencesViewPresenter: PreferencesViewPresenter
    private lateinit var userProfilePresenter: UserProfilePresenter
    private lateinit var dashboardActivityPresenter: DashboardActivityPresenter
    // Must be assigned before requestGoogleCredentials or onActivityResult uses it;
    // createGoogleCredentialsCallback does this in onCreate.
    private lateinit var callback: GoogleCredentialsCallback

    // These five lambdas are set in createCallbacks and also returned as callbackList.
    private lateinit var onNotificationsSelectionCallback: (Any, Any) -> Unit
    private lateinit var onProfileEditCallback: (Any, Any) -> Unit
    private lateinit var onMessageSelectedCallback: (Any, Any) -> Unit
    private lateinit var onPreferenceChangedCallback: (PreferencesPageType, Any) -> Unit
    private lateinit var onHelpChangedCallback: (HelpPageType, Any) -> Unit

    // The call order below matters: createPresenters also assigns userProfilePresenter,
    // preferencesViewPresenter and dashboardActivityPresenter, and the synthetic views (viewPager,
    // tabLayout, headerView) exist only after setContentView.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // note: the field 'presenterList' initialization must precede the method call 'createPagerAdapter'
        val size = Point()
        presenterList = createPresenters()
        callbackList = createCallbacks()
        createPagerAdapter(size)
        // Must come before setUpTabLayout and setUpHeaderView, which use views from this layout.
        setContentView(R.layout.activity_dashboard)

        // Sets up callback before anything can request or remove a Google credential.
        createGoogleCredentialsCallback()
        setUpTabLayout(size)
        setUpHeaderView()
    }

    private fun createPagerAdapter(size: Point) {
        // note: this method call must appear after the method 'createPresenters'
        dashboardPagerAdapter = DashboardPagerAdapter(this, size, presenterList, callbackList)
    }

    private fun setUpHeaderView() {
        // bind font utility
        headerView.bindFontUtility(FikiApplication.fontUtility)
    }

    // Measures the display into size, attaches the adapter and transformer, and selects the start
    // page from the launch intent.
    private fun setUpTabLayout(size: Point) {
        // get display window size
        windowManager.defaultDisplay.getSize(size)

        // set up view pager
        viewPager.adapter = dashboardPagerAdapter
        viewPager.setPageTransformer(true, ZoomOutPageTransformer())
        tabLayout.setupWithViewPager(viewPager,true)
        // Registered before currentItem is set below, so the start page's selection also runs
        // through this listener.
        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // no code necessary at this time
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // no code necessary at this time
            }

            // Order matters: the old page is hidden before the new one is shown, and only then
            // does pagePosition change. Going from 0 to 2 calls presenterList[0].onHiddenCallback,
            // then presenterList[2].onVisibleCallback, then sets pagePosition to 2. Updating
            // pagePosition first would send the hidden callback to the new page.
            override fun onPageSelected(position: Int) {
                // unbind alert dialog
                unbindAlert()

                // present header view
                updateHeaderView(position, true)

                // fire off callback
                presenterList[pagePosition].onHiddenCallback?.invoke()
                presenterList[position].onVisibleCallback?.invoke()

                // set the new position
                pagePosition = position
            }
        })

        // bind tab layout
         tabLayout.bind(FikiApplication.fontUtility,
                 listOf(R.string.fa_bell,
                         R.string.fa_user,
                         R.string.fa_comment,
                         R.string.fa_user_cog,
                         R.string.fa_cog))

        // set the el page view
        val pagerType = DashboardPagerType.valueOf(intent.getIntExtra(FikiRouter.LaunchScreenKey, 0))
        // The launch extra defaults to 0 when absent; the page index is the ordinal of the
        // matching DashboardPagerType.
        viewPager.currentItem = pagerType.ordinal
    }

    // Shows only the current page; onStop hides all pages, so each start/stop cycle pairs up for
    // the visible page.
    override fun onStart() {
        super.onStart()

        // fire callback
        presenterList[pagePosition].onVisibleCallback?.invoke()
    }

    // Sends the hidden callback to every presenter, not just the current one; map is used only for
    // its side effects.
    override fun onStop() {
        // destroy view presenters, if necessary
        presenterList.map {
            it.onHiddenCallback?.invoke()
        }

        // carry on...
        super.onStop()
    }

    // Pending changes are saved before any open alert is dismissed.
    override fun onPause() {
        super.onPause()

        // save any changes
        dashboardActivityPresenter.saveChanges()

        // dismiss any alert
        unbindAlert()
    }

    // Opens the maps screen instead of calling super, so the back key never finishes this activity
    // directly.
    override fun onBackPressed() {
        FikiApplication.router.launchMapsActivity(applicationContext)
    }

    // Builds the presenters in page order and wires their callbacks. The lambdas here read
    // presenterList and viewPager only when invoked, after onCreate has assigned both.
    private fun createPresenters(): List<FikiViewPresentationMarker> {
        // notifications
        val notificationsViewPresenter = NotificationsViewPresenter(FikiApplication.notificationsModelInteractor)

        // user profile presenter
        userProfilePresenter = UserProfilePresenter(FikiApplication.newUserProfileInteractor())
        // Tapping a profile media item shows it in full screen.
        userProfilePresenter.onSelectionCallback = { fikiUserMedia: FikiUserMedia ->
            FikiApplication.router.showMediaInFullScreen(this@DashboardActivity, fikiUserMedia, true) }

        // preference view presenter
        preferencesViewPresenter = PreferencesViewPresenter(FikiApplication.userModelInteractor,
                FikiApplication.fontUtility,
                { },
                { },
                { },
                { })

        // messages view presenter
        val messagesViewPresenter = MessagesViewPresenter(FikiApplication.messagesModelInteractor)

        // help view presenter
        val helpViewPresenter = HelpViewPresenter()

        // dashboard activity presenter
        val userModelInteractor = FikiApplication.userModelInteractor
        val googleCredentialsInteractor = FikiApplication.googleCredentialsInteractor
        // The first two lambdas do nothing; the third opens profile editing and the fourth asks to
        // confirm log out.
        dashboardActivityPresenter = DashboardActivityPresenter(userModelInteractor, {}, {}, { onEditProfile() }, { confirmLogOut() }, googleCredentialsInteractor)

        // callbacks
        notificationsViewPresenter.onNoResultsFoundCallback = { updateHeaderView(0, false) }
        notificationsViewPresenter.onResultsFoundCallback = { updateHeaderView(0, true) }
        messagesViewPresenter.onNoResultsFoundCallback = { updateHeaderView(2, false) }
        messagesViewPresenter.onResultsFoundCallback = { updateHeaderView(2, true) }
        val list = mutableListOf<FikiViewPresentationMarker>(notificationsViewPresenter,
                userProfilePresenter,
                messagesViewPresenter,
                preferencesViewPresenter,
                helpViewPresenter)
        // Shared bind action: it redraws the header and fires the visible callback for the page
        // currently showing, whichever presenter was bound.
        val function = {
            val index = viewPager.currentItem
            updateHeaderView(index, true)

            // trigger visible callback
            presenterList[index].onVisibleCallback?.invoke()
        }
        // Every presenter, including userProfilePresenter, gets the shared bind action.
        list.map {
            it.onBindCallback = { function() }
        }

        // set the bind callback on the user profile presenter as well
        userProfilePresenter.onBindCallback = { function() }

        // good to go...
        return list
    }

    // Starts the profile edit screen, then shows a wait dialog with the launching message.
    private fun onEditProfile() {
        FikiApplication.router.launchProfileEditScreen(applicationContext)
        launchWaitDialog(R.string.launching_profile_management)
    }

    // Builds the five click callbacks and returns them in page order, matching presenterList.
    private fun createCallbacks(): List<Any> {
        // Only FikiNotification models with a non-null personId open a user screen; both branches
        // of the type check open the same screen, and any other model does nothing.
        onNotificationsSelectionCallback = { model: Any, _: Any ->
            if (model is FikiNotification) {
                val notification = model
                if (notification.notificationTypeId == 2) { notification.personId?.let { FikiApplication.router.launchUserActivity(applicationContext, it) } }
                else { notification.personId?.let { FikiApplication.router.launchUserActivity(applicationContext, it) } }
            }
        }
        onProfileEditCallback = { _: Any, _: Any -> FikiApplication.showError(this, "profile edit callback...") }
        // A click on the page's empty area sends (0, 0), which is no message and opens nothing.
        onMessageSelectedCallback = { model: Any, _: Any -> (model as? FikiUserProfileMessage)?.let { launchChatScreen(it) } }
        // The value is turned into text and compared to "true" ignoring case: Boolean true or
        // "TRUE" gives true, while 1 or "yes" gives false.
        onPreferenceChangedCallback = { preferencePageType: PreferencesPageType, value: Any ->
            val isChecked = value.toString().toBoolean()
            preferencesViewPresenter.updatePreference(this, preferencePageType, isChecked, this)
        }
        // Some actions go through runOnUiThread; any help type not listed here throws.
        onHelpChangedCallback = { helpPageType: HelpPageType, _: Any ->
            when (helpPageType) {
                HelpPageType.BuildVersion -> {
                    FikiApplication.router.launchAppInfoActivity(this)
                    launchWaitDialog(R.string.retrieving_app_info)
                }
                HelpPageType.GettingStartedGuide -> {
                    // The start-up screen opens with SINGLE_TOP and NEW_TASK flags, followed by a
                    // wait dialog.
                    FikiApplication.router.launchStartUpActivity(this, Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    launchWaitDialog(R.string.launching_startup_screen)
                }
                HelpPageType.ChangeYourPassword -> FikiApplication.router.launchChangePasswordActivity(applicationContext)
                HelpPageType.ChangeYourEmail -> FikiApplication.router.launchChangeEmailActivity(applicationContext)
                HelpPageType.LogOut -> confirmLogOut()
                HelpPageType.RemoveGoogleCredential -> confirmToRemoveGoogleCredential()
                HelpPageType.Deactivate -> confirmDeactivateAccount()
                HelpPageType.ContactUs -> runOnUiThread { FikiApplication.router.launchEmailIntent(this, getString(R.string.email_recipient), getString(R.string.email_subject), getString(R.string.email_body)) }
                HelpPageType.FAQ -> runOnUiThread { FikiApplication.router.launchWebBrowserWithPath(this, getString(R.string.website_faq)) }
                HelpPageType.TechnicalSupport -> runOnUiThread { FikiApplication.router.launchWebBrowserWithPath(this, getString(R.string.website_support)) }
                HelpPageType.DebugMenu -> runOnUiThread { FikiApplication.router.launchDebugMenu(this) }
                HelpPageType.ProvideFeedback -> FikiApplication.router.launchFeedbackScreen(this)
                else -> throw Throwable("Unrecognized Help Page Type")
            }
        }
        return arrayOf(onNotificationsSelectionCallback,
                onProfileEditCallback,
                onMessageSelectedCallback,
                onPreferenceChangedCallback,
                onHelpChangedCallback).toMutableList()
    }

    // The Settings tab's Facebook log in returns here; the SDK's callbacks run only once the
    // result reaches the Facebook adapter.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the Google credentials callback as well, so it must already be set, as onCreate
        // ensures.
        FikiApplication.profileModelInteractor.onActivityResult(this, requestCode, resultCode, data, callback)
    }

    // Each confirm method shows a confirm/cancel alert and hands onConfirmed to it as the alert's
    // action.
    override fun confirmFacebookLogout(onConfirmed: () -> Unit) {
        FikiApplication.router.launchAlert(this@DashboardActivity, R.string.confirm_facebook_logout_title, R.string.confirm_facebook_logout_message, getString(R.string.confirm), getString(R.string.cancel)) { onConfirmed() }
    }

    override fun confirmFacebookUnlink(onConfirmed: () -> Unit) {
        FikiApplication.router.launchAlert(this@DashboardActivity, R.string.confirm_facebook_unlink_title, R.string.confirm_facebook_unlink_message, getString(R.string.confirm), getString(R.string.cancel)) { onConfirmed() }
    }

    override fun confirmInstagramLogout(onConfirmed: () -> Unit) {
        FikiApplication.router.launchAlert(this@DashboardActivity, R.string.confirm_instagram_logout_title, R.string.confirm_instagram_logout_message, getString(R.string.confirm), getString(R.string.cancel)) { onConfirmed() }
    }

    override fun confirmInstagramUnlink(onConfirmed: () -> Unit) {
        FikiApplication.router.launchAlert(this@DashboardActivity, R.string.confirm_instagram_unlink_title, R.string.confirm_instagram_unlink_message, getString(R.string.confirm), getString(R.string.cancel)) { onConfirmed() }
    }

    // Confirming starts a chain: requestGoogleCredentials, then callback.onCredentialsReceived,
    // then removeGoogleCredential with the returned user name and password.
    internal fun confirmToRemoveGoogleCredential() {
        FikiApplication.router.launchAlert(this@DashboardActivity, R.string.confirm_remove_smart_lock_credential_title, R.string.confirm_remove_smart_lock_credential_message, getString(R.string.confirm), getString(R.string.cancel)) {
            requestGoogleCredentials() }
    }

    // Receives the outcome of Google credential requests made through dashboardActivityPresenter.
    private fun createGoogleCredentialsCallback() {
        callback = object : GoogleCredentialsCallback {
            override fun onCredentialsReceived(userName: String, password: String?) {
                FikiApplication.logAdapter.v("email=$userName")
                removeGoogleCredential(userName, password)
            }

            // Dismisses any alert; an error is shown only when the throwable has a message.
            override fun onFailure(t: Throwable) {
                unbindAlert()
                t.message?.let { showError(it) }
            }

            override fun onDownloadLocation() {
                // Offers to open the Play Store page of the Google Play services package, then
                // shows a wait dialog.
                FikiApplication.router.launchAlert(this@DashboardActivity, R.string.confirm_sign_into_gogle_play_title, R.string.confirm_sign_into_gogle_play_message, getString(R.string.sign_in), getString(
                        R.string.cancel)) {
                    FikiApplication.router.launchGooglePlayStore(applicationContext, "com.google.android.gms")
                    launchWaitDialog(R.string.launching_google_play_store)
                }
            }

            // Saving credentials and permission events need no handling here.
            override fun onCredentialsSaved() { }

            override fun onPermissionsRequested() { }

            override fun onPermissionDenied() { }
        }
    }

    private fun requestGoogleCredentials() {
        dashboardActivityPresenter.requestGoogleCredentials(this, callback)
    }

    internal fun removeGoogleCredential(userName: String, password: String?) {
        dashboardActivityPresenter.removeGoogleCredential(this, userName, password)
    }

    // Opens the chat only when userId, personId and personName are all present; otherwise it
    // returns silently. The signed-in user's own image URL may be null and is passed on as is.
    private fun launchChatScreen(model: FikiUserProfileMessage) {
        // must have user identifier
        val userId = model.userId ?: return

        // person id must be valid
        val personId = model.personId ?: return

        // launch chat activity
        model.personName?.let {
            FikiApplication.router.launchChatActivity(applicationContext,
                    userId,
                    personId,
                    it,
                    FikiApplication.fikiDataStore.userProfile?.defaultImage?.mediaUrl,
                    model.personImageSrc) }
    }

    // Logs out only after the user confirms the alert.
    internal fun confirmLogOut() {
        val activity = this
        FikiApplication.router.launchAlert(activity,
                R.string.confirm_logout_title,
                R.string.confirm_logout_message,
                getString(R.string.logout),
                getString(R.string.cancel)) {
            activity.logout() }
    }

    // Deactivates only after the user confirms the alert.
    internal fun confirmDeactivateAccount() {
        val activity = this
        FikiApplication.router.launchAlert(activity,
                R.string.confirm_deactivate_title,
                R.string.confirm_deactivate_message,
                getString(R.string.deactivate),
                getString(R.string.cancel)) {
            activity.deactivateAccount() }
    }

    // Deactivation is requested before the log out, which also finishes the activity.
    private fun deactivateAccount() {
        // deactivate the account
        dashboardActivityPresenter.deactivateAccount()

        // log out the user
        logout()
    }

    // Colors and title are reset on every call. When areButtonsVisible is true, the left and right
    // buttons take their visibility, label and action from the presenter for this position; when
    // false, both are hidden. The inner buttons are always hidden.
    private fun updateHeaderView(position: Int, areButtonsVisible: Boolean) {
        // update header view
        headerView.setBackgroundColor(FikiApplication.headerViewBackgroundColor)
        headerView.setTitleTextColor(FikiApplication.headerViewTextColor)
        headerView.setButtonTextColor(FikiApplication.peopleSearchTextColor)
        headerView.bindTitle(getString(dashboardActivityPresenter.getTitle(position)))
        if (areButtonsVisible) {
            headerView.bindLeftButton(dashboardActivityPresenter.visibilityForLeftButton(position), dashboardActivityPresenter.titleIdOfLeftButton(position), fontUtility = FikiApplication.fontUtility, isSelected = false, callback = dashboardActivityPresenter.callbackForLeftButton(position))
            headerView.bindRightButton(dashboardActivityPresenter.visibilityForRightButton(position), dashboardActivityPresenter.titleIdOfRightButton(position), fontUtility = FikiApplication.fontUtility, isSelected = false, callback = dashboardActivityPresenter.callbackForRightButton(position))
        } else {
            headerView.bindLeftButton(View.GONE, fontUtility = FikiApplication.fontUtility, isSelected = false)
            headerView.bindRightButton(View.GONE, fontUtility = FikiApplication.fontUtility, isSelected = false)
        }
        headerView.bindInnerLeftButton(View.GONE, fontUtility = FikiApplication.fontUtility, isSelected = false)
        headerView.bindInnerRightButton(View.GONE, fontUtility = FikiApplication.fontUtility, isSelected = false)
    }

    // The presenter logs out first; the login screen launch is posted to the UI thread, and finish
    // closes the dashboard.
    private fun logout() {
        // log out the user
        dashboardActivityPresenter.logout()

        // bring up login activity
        runOnUiThread {
            FikiApplication.router.launchLoginActivity(applicationContext)
        }

        // close activity
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray) {
        if (permissions.size == 1 && permissions[0] == "android.permission.ACCESS_FINE_LOCATION") {
                grantResults[0]
        }
        // Forwarded to super for every request, whatever the permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
