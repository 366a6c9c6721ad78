/*
 * Backs the preferences page of the startup pager by reading and writing user settings through the
 * user model interactor. getPreference returns an untyped value whose shape depends on the page
 * type, and updatePreference expects that same shape back. After each update, a save is scheduled
 * on a Handler, and any save still pending is dropped first. Title and button settings come from
 * the Preferences pager type, and only the right button does anything: it advances with onNext.
 */
package com.talvanix.fiki.preferences

import android.app.Activity
import android.os.Handler

import com.talvanix.fiki.common.FontUtility
import com.talvanix.fiki.interaction.UserModelInteractor
import com.talvanix.fiki.startup.StartupPagerType
import com.talvanix.fiki.startup.StartupViewAbstractPresenter

class PreferencesViewPresenter(private val userModelInteractor: UserModelInteractor,
                               fontUtility: FontUtility,
                               enableCallback: () -> Unit,
                               disableCallback: () -> Unit,
                               onNextCallback: () -> Unit,
                               onCompleteCallback: () -> Unit) : StartupViewAbstractPresenter(fontUtility, enableCallback, disableCallback, onNextCallback, onCompleteCallback) {

    override var onVisibleCallback: (() -> Unit)? = null
    override var onHiddenCallback: (() -> Unit)? = null
    override var onNoResultsFoundCallback: (() -> Unit)? = null
    override var onResultsFoundCallback: (() -> Unit)? = null
    override var onBindCallback: (() -> Unit)? = null

    /**
     * The no-argument Handler binds to the looper of the thread that builds the presenter, so the
     * delayed save runs on that thread.
     */
    private val handler = Handler()
    /**
     * Keeps one runnable instance that every update reposts.
     */
    private val runnable = { saveChanges() }

    override val title: Int
        get() = StartupPagerType.Preferences.titleId

    override val visibilityOfLeftButton: Int
        get() = StartupPagerType.Preferences.visibilityOfLeftButton

    override val titleIdOfLeftButton: Int?
        get() = StartupPagerType.Preferences.titleIdOfLeftButton

    /**
     * The left button has no action here, whatever its visibility.
     */
    override val callbackForLeftButton: () -> Unit
        get() = {}

    override val visibilityOfRightButton: Int
        get() = StartupPagerType.Preferences.visibilityOfRightButton

    override val titleIdOfRightButton: Int?
        get() = StartupPagerType.Preferences.titleIdOfRightButton

    override val callbackForRightButton: () -> Unit
        get() = {
            onNext()
        }

    /**
     * The Boolean page types return their stored flag, and any type not listed returns false. Age
     * returns a fixed Pair(18, 99) paired with the stored range. A stored value of zero or less
     * falls back to 18 or 99, so stored min 0 and max 45 give Pair(Pair(18, 99), Pair(18, 45)).
     * DistanceRadius returns a constant 500 paired with the current proximity.
     */
    fun getPreference(preferencePageType: PreferencesPageType): Any = when(preferencePageType) {
        PreferencesPageType.Discoverable -> userModelInteractor.isDiscoverable
        PreferencesPageType.Age -> Pair(Pair(18, 99), Pair(if(userModelInteractor.minimumAge > 0) userModelInteractor.minimumAge else 18, if(userModelInteractor.maximumAge > 0) userModelInteractor.maximumAge else 99))
        PreferencesPageType.DistanceRadius -> Pair(500, userModelInteractor.proximity)
        PreferencesPageType.Men -> userModelInteractor.maleRelationshipPreference
        PreferencesPageType.Women -> userModelInteractor.femaleRelationshipPreference
        PreferencesPageType.Friendship -> userModelInteractor.friendshipRelationshipPreference
        PreferencesPageType.Casual -> userModelInteractor.casualRelationshipPreference
        PreferencesPageType.Dating -> userModelInteractor.datingRelationshipPreference
        PreferencesPageType.NewMatches -> userModelInteractor.newMatchesNotificationPreference
        PreferencesPageType.NewAdmirers -> userModelInteractor.newAdmirersNotificationPreference
        PreferencesPageType.NewMessages -> userModelInteractor.newMessagesNotificationPreference
        else -> false
    }

    /**
     * Coerces value three ways, and only the one that fits the page type is used. A non-Boolean
     * becomes false, a non-Int becomes 0, and a non-Pair becomes Pair(18, 99). Age then casts both
     * elements to Int, so it needs a Pair of Ints.
     */
    fun updatePreference(activity: Activity, preferencePageType: PreferencesPageType, value: Any, callback: PreferenceActionConfirmationCallback) {
        val booleanValue = when(value) {
            is Boolean -> value
            else -> false
        }
        val intValue = when(value) {
            is Int -> value
            else -> 0
        }
        val rangeValue = when(value) {
            is Pair<*, *> -> value
            else -> Pair(18, 99)
        }
        when(preferencePageType) {
            PreferencesPageType.Discoverable -> userModelInteractor.isDiscoverable = booleanValue
            PreferencesPageType.Age -> {
                // The interactor stores the pair as given, and the range is not checked or
                // reordered.
                userModelInteractor.minimumAge = rangeValue.first as Int
                userModelInteractor.maximumAge = rangeValue.second as Int
            }
            PreferencesPageType.DistanceRadius -> userModelInteractor.proximity = intValue
            PreferencesPageType.Men -> userModelInteractor.maleRelationshipPreference = booleanValue
            PreferencesPageType.Women -> userModelInteractor.femaleRelationshipPreference = booleanValue
            PreferencesPageType.Friendship -> userModelInteractor.friendshipRelationshipPreference = booleanValue
            PreferencesPageType.Casual -> userModelInteractor.casualRelationshipPreference = booleanValue
            PreferencesPageType.Dating -> userModelInteractor.datingRelationshipPreference = booleanValue
            PreferencesPageType.NewMatches -> userModelInteractor.newMatchesNotificationPreference = booleanValue
            PreferencesPageType.NewAdmirers -> userModelInteractor.newAdmirersNotificationPreference = booleanValue
            PreferencesPageType.NewMessages -> userModelInteractor.newMessagesNotificationPreference = booleanValue
            // Login uses the activity, while logout and unlink wait for user confirmation.
            PreferencesPageType.AuthenticateViaFacebook -> userModelInteractor.logInViaFacebook(activity)
            PreferencesPageType.LogOutViaFacebook -> callback.confirmFacebookLogout {
                // Runs only if the confirmation callback invokes this lambda.
                userModelInteractor.logOutViaFacebook()
            }
            PreferencesPageType.UnlinkViaFacebook -> callback.confirmFacebookUnlink {
                userModelInteractor.unlinkViaFacebook()
            }
            else -> {}
        }
        // Save once, one second after the last change
        this.handler.removeCallbacksAndMessages(null)
        // This also runs for Facebook actions and unhandled types, so every call restarts the
        // one-second delay.
        this.handler.postDelayed(runnable, 1000L)
    }

    private fun saveChanges() {
        userModelInteractor.saveChanges()
    }
}
