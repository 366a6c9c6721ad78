/*
 * Drives the profile step of the startup pager and keeps all profile fields in the shared
 * ProfileModelInteractor rather than in its own fields. validate trims the entered text, stores it
 * in the interactor and then runs postValidate. postValidate recomputes a chain of flags, where
 * each flag depends on the one before it, ending in didProvideProfile. The pager title and button
 * setup come from StartupPagerType.Profile. The right button advances through the inherited
 * onNext, and save only invokes the success callback.
 */
package com.talvanix.fiki.profile

import com.talvanix.fiki.common.BirthdayPresenter
import com.talvanix.fiki.common.FontUtility
import com.talvanix.fiki.common.mask.FikiDateFormatter
import com.talvanix.fiki.common.type.GenderType
import com.talvanix.fiki.interaction.ProfileModelInteractor
import com.talvanix.fiki.startup.StartupPagerType
import com.talvanix.fiki.startup.StartupViewAbstractPresenter

class ProfileViewPresenter(override val profileModelInteractor: ProfileModelInteractor,
                           override val fikiDateFormatter: FikiDateFormatter,
                           fontUtility: FontUtility,
                           private val successCallback: () -> Unit,
                           enableCallback: () -> Unit,
                           disableCallback: () -> Unit,
                           onNextCallback: () -> Unit,
                           onCompleteCallback: () -> Unit)
    : StartupViewAbstractPresenter(fontUtility, enableCallback, disableCallback, onNextCallback, onCompleteCallback),
    BirthdayPresenter {
    /**
     * These hooks start as null and are meant to be assigned by the owner of the presenter.
     */
    override var onBindCallback: (() -> Unit)? = null
    override var onResultsFoundCallback: (() -> Unit)? = null
    override var onNoResultsFoundCallback: (() -> Unit)? = null
    override var onVisibleCallback: (() -> Unit)? = null
    override var onHiddenCallback: (() -> Unit)? = null

    /**
     * These flags are derived state and change only when postValidate runs.
     */
    var canProvideLastName = false
    var canProvideUserName = false
    var canProvideBirthday = false
    var canProvideBiography = false
    var didProvideProfile = false

    /**
     * These properties pass straight through to the interactor. Their setters do not rerun
     * postValidate, so the flags stay stale until validate or postValidate is called.
     */
    var firstName: String?
        get() = profileModelInteractor.firstName
        set(value) {
            profileModelInteractor.firstName = value
        }

    var lastName: String?
        get() = profileModelInteractor.lastName
        set(value) {
            profileModelInteractor.lastName = value
        }

    var userName: String?
        get() = profileModelInteractor.userName
        set(value) {
            profileModelInteractor.userName = value
        }

    var birthday : String?
        get() = profileModelInteractor.birthday
        set(value) {
            profileModelInteractor.birthday = value
        }

    var genderType: GenderType
        get() = profileModelInteractor.genderType
        set(value) {
            profileModelInteractor.genderType = value
        }

    var biography : String?
        get() = profileModelInteractor.biography
        set(value) {
            profileModelInteractor.biography = value
        }

    /**
     * The flags are computed from whatever the interactor already holds when the presenter is
     * built.
     */
    init {
        postValidate()
    }

    override val title: Int
        get() = StartupPagerType.Profile.titleId

    override val visibilityOfLeftButton: Int
        get() = StartupPagerType.Profile.visibilityOfLeftButton

    override val titleIdOfLeftButton: Int?
        get() = StartupPagerType.Profile.titleIdOfLeftButton

    /**
     * The left button has no action on this step.
     */
    override val callbackForLeftButton: () -> Unit
        get() {
            return { }
        }

    override val visibilityOfRightButton : Int
        get() = StartupPagerType.Profile.visibilityOfRightButton

    override val titleIdOfRightButton: Int?
        get() = StartupPagerType.Profile.titleIdOfRightButton

    override val callbackForRightButton: () -> Unit
        get() {
            return { onNext() }
        }

    /**
     * Null inputs stay null. Text made only of whitespace becomes empty after trimming and so
     * counts as missing. genderType is stored as given.
     */
    fun validate(firstName: String?, lastName: String?,
                 userName: String?, birthday: String?, genderType: GenderType, biography: String?) {
        profileModelInteractor.firstName = firstName?.trim()
        profileModelInteractor.lastName = lastName?.trim()
        profileModelInteractor.userName = userName?.trim()
        profileModelInteractor.birthday = birthday?.trim()
        profileModelInteractor.genderType = genderType
        profileModelInteractor.biography = biography?.trim()
        postValidate()
    }

    /**
     * Each flag needs the previous flag plus its own field to be non-empty. For example, firstName
     * "Ann" with an empty lastName gives canProvideLastName true, and every later flag false even
     * if userName is set. genderType plays no part in the chain.
     */
    fun postValidate() {
        canProvideLastName = !(firstName.isNullOrEmpty())
        canProvideUserName = canProvideLastName && (!(lastName.isNullOrEmpty()))
        canProvideBirthday = canProvideUserName && (!(userName.isNullOrEmpty()))
        canProvideBiography = canProvideBirthday && (!(birthday.isNullOrEmpty()))
        didProvideProfile = canProvideBiography && (!(biography.isNullOrEmpty()))
    }

    /**
     * The interactor already holds the values, so saving here only signals success to the caller.
     */
    fun save() {
        successCallback()
    }
}
