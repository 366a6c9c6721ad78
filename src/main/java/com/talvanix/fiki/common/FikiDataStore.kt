/*
 * Holds one user profile object and presents its nested user and preferences fields as flat
 * properties. Each read goes through userProfile and then the user or preferences object, and a
 * null anywhere along that path yields null. A write along a null path does nothing and raises no
 * error. The people list and videoUserMedia are kept apart from the profile, and videoUri falls
 * back to videoUserMedia when the profile has no matching media.
 */
package com.talvanix.fiki.common

import com.talvanix.fiki.api.model.FikiPreferences
import com.talvanix.fiki.api.model.FikiUser
import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.api.model.FikiUserProfile
import com.talvanix.fiki.common.type.GenderType
import com.talvanix.fiki.interaction.model.FikiPersonInProximity

/**
 * FikiDataStore - A container Class for a beans data objects.
 */
class FikiDataStore {
    ///////////////////////////////////////////////////////////////////////////
    // Properties
    ///////////////////////////////////////////////////////////////////////////

    var userProfile: FikiUserProfile? = FikiUserProfile.newInstance()
    /**
     * Each property from here to activated reads and writes userProfile.user in place, so a change
     * here changes the shared profile object that any other holder of userProfile also sees.
     */
    var fullName: String?
        get() { return this.userProfile?.user?.fullName }
        set(value) { this.userProfile?.user?.fullName = value }

    var firstName: String?
        get() { return this.userProfile?.user?.firstName }
        set(value) { this.userProfile?.user?.firstName = value }

    var lastName: String?
        get() { return this.userProfile?.user?.lastName }
        set(value) { this.userProfile?.user?.lastName = value }

    var userName: String?
        get() { return this.userProfile?.user?.userName }
        set(value) { this.userProfile?.user?.userName = value }

    var birthday: String?
        get() { return this.userProfile?.user?.birthday }
        set(value) { this.userProfile?.user?.birthday = value }

    var email: String?
        get() { return this.userProfile?.user?.emailAddress }
        set(value) { this.userProfile?.user?.emailAddress = value }

    var userId: Long?
        get() { return this.userProfile?.user?.userId }
        set(value) { this.userProfile?.user?.userId = value }

    var facebookId: String?
        get() { return this.userProfile?.user?.facebookId }
        set(value) { this.userProfile?.user?.facebookId = value }

    var instagramId: String?
        get() { return this.userProfile?.user?.instagramId }
        set(value) { this.userProfile?.user?.instagramId = value }

    var age: Int?
        get() { return this.userProfile?.user?.age }
        set(value) { this.userProfile?.user?.age = value }

    var gender: String?
        get() { return this.userProfile?.user?.gender }
        set(value) { this.userProfile?.user?.gender = value }

    var bio: String?
        get() { return this.userProfile?.user?.bio }
        set(value) { this.userProfile?.user?.bio = value }

    var picture: String?
        get() { return this.userProfile?.user?.picture }
        set(value) { this.userProfile?.user?.picture = value }

    /**
     * Coordinates are stored as Float in the user object, not Double.
     */
    var latitude: Float?
        get() { return this.userProfile?.user?.latitude }
        set(value) { this.userProfile?.user?.latitude = value }

    var longitude: Float?
        get() { return this.userProfile?.user?.longitude }
        set(value) { this.userProfile?.user?.longitude = value }

    var preference: Int?
        get() { return this.userProfile?.user?.preference }
        set(value) { this.userProfile?.user?.preference = value }

    var activated: Int?
        get() { return this.userProfile?.user?.activated }
        set(value) { this.userProfile?.user?.activated = value }

    /**
     * Replacing user swaps the object that every user-backed property above reads, and setting it
     * to null makes all of them read null.
     */
    var user: FikiUser?
        get() { return this.userProfile?.user }
        set(value) { this.userProfile?.user = value }

    /**
     * Read-only, so media can only be changed through userProfile itself.
     */
    val userMedia: List<FikiUserMedia>?
        get() { return this.userProfile?.userMedia }

    /**
     * These properties delegate to userProfile.preferences in the same null-tolerant way as the
     * user-backed ones.
     */
    var discoverable: Int?
        get() { return this.userProfile?.preferences?.discoverable }
        set(value) { this.userProfile?.preferences?.discoverable = value }

    var minimumAge: Int?
        get() { return this.userProfile?.preferences?.minimumAge }
        set(value) { this.userProfile?.preferences?.minimumAge = value }

    var maximumAge: Int?
        get() { return this.userProfile?.preferences?.maximumAge }
        set(value) { this.userProfile?.preferences?.maximumAge = value }

    /**
     * proximity is stored in the preferences field named radius.
     */
    var proximity: Int?
        get() { return this.userProfile?.preferences?.radius }
        set(value) { this.userProfile?.preferences?.radius = value }

    /**
     * male and female map to the preferences fields men and women.
     */
    var male: Int?
        get() { return this.userProfile?.preferences?.men }
        set(value) { this.userProfile?.preferences?.men = value }

    var female: Int?
        get() { return this.userProfile?.preferences?.women }
        set(value) { this.userProfile?.preferences?.women = value }

    var friendship: Int?
        get() { return this.userProfile?.preferences?.friendship }
        set(value) { this.userProfile?.preferences?.friendship = value }

    var casual: Int?
        get() { return this.userProfile?.preferences?.casual }
        set(value) { this.userProfile?.preferences?.casual = value }

    var dating: Int?
        get() { return this.userProfile?.preferences?.dating }
        set(value) { this.userProfile?.preferences?.dating = value }

    var newMatches: Int?
        get() { return this.userProfile?.preferences?.newMatches }
        set(value) { this.userProfile?.preferences?.newMatches = value }

    var newMessages: Int?
        get() { return this.userProfile?.preferences?.newMessages }
        set(value) { this.userProfile?.preferences?.newMessages = value }

    var newAdmirers: Int?
        get() { return this.userProfile?.preferences?.newAdmirers }
        set(value) { this.userProfile?.preferences?.newAdmirers = value }

    var preferencesId: Long?
        get() { return this.userProfile?.preferences?.preferencesId }
        set(value) { this.userProfile?.preferences?.preferencesId = value }

    /**
     * Assigning here replaces the whole preferences object that every preferences-backed property
     * reads.
     */
    var userPreferences: FikiPreferences?
        get() { return this.userProfile?.preferences }
        set(value) { this.userProfile?.preferences = value }

    /**
     * Not part of userProfile, so replacing the profile leaves it untouched, and it stays null
     * until assigned.
     */
    var people: MutableList<FikiPersonInProximity>? = null

    /**
     * Unlike the other properties this one is non-nullable. It is derived from the gender string
     * through GenderType.valueOf, and setting it stores value.text back into gender, so both share
     * one field.
     */
    var genderType: GenderType
        get() { return GenderType.valueOf(this.gender) }
        set(value) { this.gender = value.text }

    // First uploaded video in the profile media, otherwise the locally held video media
    val videoUri: FikiUserMedia?
        get() {
            // A media entry matches only if its mediaUrl is non-null and its mediaId equals
            // ConfMediaType.Video.value. For example, a list holding a single video entry with a
            // null mediaUrl gives no match, so videoUserMedia is returned. A null profile or a
            // null media list also leads to that fallback.
            return this.userProfile?.userMedia?.firstOrNull {
                (it.mediaUrl != null) && (it.mediaId == ConfMediaType.Video.value)
            } ?: this.videoUserMedia
        }

    /**
     * Read only by videoUri, and only when the profile media yields no match.
     */
    var videoUserMedia: FikiUserMedia? = null
}
