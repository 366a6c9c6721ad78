/*
 * Gives screens one object for the signed-in user by forwarding every profile field and account
 * action to the profile interactor, and every discovery and notification setting to the
 * preferences interactor. Its properties keep no values of their own, so each read and write goes
 * to the matching interactor. Deactivating an account chains steps: the profile is saved first,
 * then the local store is flagged, then preferences are saved. The search summary is built only
 * from the preference getters and string resources.
 */
package com.talvanix.fiki.interaction

import android.app.Activity
import android.content.Context
import com.talvanix.fiki.R
import com.talvanix.fiki.common.FikiDataStore
import com.talvanix.fiki.extensions.toBoolean
import com.talvanix.fiki.interaction.model.FikiPersonInProximity

/**
 * Both interactors are injected and shared with any other holder of them, so edits made here are
 * visible to those holders, and theirs here.
 */
class UserModelInteractor(
    private val profileModelInteractor: ProfileModelInteractor,
    private val preferencesModelInteractor: PreferencesModelInteractor,
    val fikiDataStore: FikiDataStore,
) : FikiInteractor() {

    /**
     * ProfileModel
     */
    val canEnableDiscoverable
        get() = fikiDataStore.userProfile?.preferences?.discoverable.toBoolean()

    /**
     * Each profile property only passes reads and writes through to the profile interactor;
     * whether a change is saved depends on that interactor.
     */
    var firstName: String?
        get() = this.profileModelInteractor.firstName
        set(value) {
            this.profileModelInteractor.firstName = value
        }

    var lastName: String?
        get() = this.profileModelInteractor.lastName
        set(value) {
            this.profileModelInteractor.lastName = value
        }

    var fullName: String?
        get() = this.profileModelInteractor.fullName
        set(value) {
            this.profileModelInteractor.fullName = value
        }

    var userName: String?
        get() = this.profileModelInteractor.userName
        set(value) {
            this.profileModelInteractor.userName = value
        }

    var birthday: String?
        get() = this.profileModelInteractor.birthday
        set(value) {
            this.profileModelInteractor.birthday = value
        }

    var email: String?
        get() = this.profileModelInteractor.email
        set(value) {
            this.profileModelInteractor.email = value
        }

    var password: String?
        get() = this.profileModelInteractor.password
        set(value) {
            this.profileModelInteractor.password = value
        }

    var biography: String?
        get() = this.profileModelInteractor.biography
        set(value) {
            this.profileModelInteractor.biography = value
        }

    /**
     * PreferencesModel
     */
    var isDiscoverable: Boolean
        get() = this.preferencesModelInteractor.isDiscoverable
        set(value) {
            // The setter keeps no local copy, so a later read returns whatever the preferences
            // interactor reports, not necessarily the value just set.
            this.preferencesModelInteractor.isDiscoverable = value
        }

    var minimumAge: Int
        get() = this.preferencesModelInteractor.minimumAge
        set(value) {
            this.preferencesModelInteractor.minimumAge = value
        }

    var maximumAge: Int
        get() = this.preferencesModelInteractor.maximumAge
        set(value) {
            this.preferencesModelInteractor.maximumAge = value
        }

    var proximity: Int
        get() = this.preferencesModelInteractor.proximity
        set(value) {
            this.preferencesModelInteractor.proximity = value
        }

    /**
     * The relationship properties map to differently named fields on the preferences interactor
     * (male, female, friendship, casual, dating), and getSearchDetails reads them through these
     * wrappers.
     */
    var maleRelationshipPreference: Boolean
        get() = this.preferencesModelInteractor.male
        set(value) {
            this.preferencesModelInteractor.male = value
        }

    var femaleRelationshipPreference: Boolean
        get() = this.preferencesModelInteractor.female
        set(value) {
            this.preferencesModelInteractor.female = value
        }

    var friendshipRelationshipPreference: Boolean
        get() = this.preferencesModelInteractor.friendship
        set(value) {
            this.preferencesModelInteractor.friendship = value
        }

    var casualRelationshipPreference: Boolean
        get() = this.preferencesModelInteractor.casual
        set(value) {
            this.preferencesModelInteractor.casual = value
        }

    var datingRelationshipPreference: Boolean
        get() = this.preferencesModelInteractor.dating
        set(value) {
            this.preferencesModelInteractor.dating = value
        }

    /**
     * The three notification flags pass through in the same way and take no part in the search
     * summary.
     */
    var newMatchesNotificationPreference: Boolean
        get() = this.preferencesModelInteractor.newMatches
        set(value) {
            this.preferencesModelInteractor.newMatches = value
        }

    var newMessagesNotificationPreference: Boolean
        get() = this.preferencesModelInteractor.newMessages
        set(value) {
            this.preferencesModelInteractor.newMessages = value
        }

    var newAdmirersNotificationPreference: Boolean
        get() = this.preferencesModelInteractor.newAdmirers
        set(value) {
            this.preferencesModelInteractor.newAdmirers = value
        }

    /**
     * ProfileModel
     */

    fun deactivateAccount() {
        // The local store is marked deactivated only once the server has saved it. Preferences
        // are saved only after the profile save succeeds. Both failure callbacks are empty, so
        // the caller gets no result either way.
        this.profileModelInteractor.saveChanges(isActivated = 0, successCallback = {
            fikiDataStore.activated = 0
            this.preferencesModelInteractor.saveChanges(
                successCallback = {},
                failureCallback = {}
            )
        }, failureCallback = {})
    }

    /**
     * The account linking and logout calls below pass straight through with no callbacks, so their
     * outcome is handled entirely by the profile interactor.
     */
    fun logInViaFacebook(activity: Activity) {
        this.profileModelInteractor.loginToFacebook(activity)
    }

    fun logOutViaFacebook() {
        this.profileModelInteractor.logOutFromFacebook()
    }

    fun unlinkViaFacebook() {
        this.profileModelInteractor.unlinkViaFacebook()
    }

    /**
     * The caller's callbacks are handed over unchanged, so they run when and where the profile
     * interactor calls them.
     */
    fun logInViaInstagram(
        activity: Activity,
        successCallback: () -> Unit,
        failureCallback: (throwable: Throwable) -> Unit
    ) {
        this.profileModelInteractor.logInToInstagram(
            activity = activity,
            successCallback = successCallback,
            failureCallback = failureCallback
        )
    }

    fun logOutViaInstagram() {
        this.profileModelInteractor.logOutFromInstagram()
    }

    /**
     * Preferences are saved only when the store holds a user id; otherwise the call does nothing.
     * Profile fields are not saved here, and the empty callbacks leave the caller unaware of
     * success or failure.
     */
    fun saveChanges() {
        if (fikiDataStore.userId != null) {
            this.preferencesModelInteractor.saveChanges(
                successCallback = {},
                failureCallback = {}
            )
        }
    }

    /**
     * Only radius is required; paging and coordinates default to null and are passed on as null.
     */
    fun retrievePeople(
        first: Int? = null,
        total: Int? = null,
        latitude: Float? = null,
        longitude: Float? = null,
        radius: Int,
        successCallback: (fikiPeopleInProximity: List<FikiPersonInProximity>) -> Unit,
        failureCallback: (throwable: Throwable) -> Unit
    ) {
        this.profileModelInteractor.retrievePeople(first = first, total = total, radius = radius, latitude = latitude, longitude = longitude, successCallback = successCallback, failureCallback = failureCallback)
    }

    fun logout() {
        this.profileModelInteractor.logout()
    }

    /**
     * Returns an empty string when the context is null. For example, with men only, ages 18 to 30,
     * proximity 25, and friendship plus dating, the result joins searching_for, men, the filled
     * age_range, the filled within_proximity, for_these_relationships, and "friendship, dating",
     * separated by single spaces.
     */
    fun getSearchDetails(applicationContext: Context?): CharSequence {
        val text = StringBuilder()
        applicationContext?.also { context ->
            text.append(context.getString(R.string.searching_for))
            text.append(" ")
            // Both flags give the combined phrase; one flag gives its own word; neither flag
            // appends nothing, but the spaces on each side are still added.
            if (this.maleRelationshipPreference && this.femaleRelationshipPreference) {
                text.append(context.getString(R.string.men_and_women))
            } else if (this.maleRelationshipPreference) {
                text.append(context.getString(R.string.men))
            } else if (this.femaleRelationshipPreference) {
                text.append(context.getString(R.string.women))
            }
            text.append(" ")
            // The age_range resource is formatted with minimumAge then maximumAge, so its
            // placeholders must accept two integers in that order.
            text.append(String.format(context.getString(R.string.age_range), this.minimumAge, this.maximumAge))
            text.append(" ")
            text.append(
                String.format(
                    context.getString(R.string.within_proximity),
                    this.proximity
                )
            )
            text.append(" ")
            // The relationship phrase appears only if at least one of the three flags is set;
            // otherwise the text ends with the space appended just above.
            if (this.friendshipRelationshipPreference || this.casualRelationshipPreference || this.datingRelationshipPreference) {
                text.append(context.getString(R.string.for_these_relationships))
                text.append(" ")
                // Builds the list in the fixed order friendship, casual, dating, with the first
                // item unprefixed and each later item prefixed by ", ". For example, casual plus
                // dating gives "casual, dating".
                var relationships = ""
                if (this.friendshipRelationshipPreference) {
                    relationships = context.getString(R.string.friendship)
                }
                if (this.casualRelationshipPreference) {
                    if (relationships.isNotEmpty()) {
                        relationships += ", " + context.getString(R.string.casual)
                    } else {
                        relationships = context.getString(R.string.casual)
                    }
                }
                if (this.datingRelationshipPreference) {
                    if (relationships.isNotEmpty()) {
                        relationships += ", " + context.getString(R.string.dating)
                    } else {
                        relationships = context.getString(R.string.dating)
                    }
                }
                // Always true here, since at least one flag is set and each adds a resource
                // string, unless those resources are empty.
                if (relationships.isNotEmpty()) {
                    text.append(relationships)
                }
            }
        }
        return text.toString()
    }

    /**
     * Null coordinates are passed to the profile interactor as they are, together with the
     * caller's callbacks.
     */
    fun updateCoordinates(
        latitude: Float?,
        longitude: Float?,
        successCallback: () -> Unit,
        failureCallback: (throwable: Throwable) -> Unit
    ) {
        this.profileModelInteractor.updateCoordinates(
            latitude = latitude,
            longitude = longitude,
            successCallback = successCallback,
            failureCallback = failureCallback
        )
    }

    /**
     * Only forwards the call; what is cleared is decided by the profile interactor.
     */
    fun removeGoogleCredential() {
        this.profileModelInteractor.removeGoogleCredential()
    }
}
