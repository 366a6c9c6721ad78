/*
 * Lists the rows of the preferences screen in display order, each pairing a numeric value with a
 * title, an optional description string resource and the holder type that renders it.
 * PreferencesBinding shows one row per entry and uses the row position both to index values() and
 * to call valueOf. fikiViewHolderType then picks the layout and holder class for that row.
 */
package com.talvanix.fiki.preferences

import com.talvanix.fiki.R
import com.talvanix.fiki.common.ui.FikiViewHolderType

/**
 * value must equal the entry's declaration position (now 0 through 19 with no gaps), because the
 * adapter resolves a row both as values()[position] and as valueOf(position). A null
 * descriptionResourceId makes the adapter hide that row's description.
 */
enum class PreferencesPageType(val value: Int,
                               val titleResourceId: Int,
                               val descriptionResourceId: Int?,
                               val fikiViewHolderType: FikiViewHolderType) {
    Discovery(0, R.string.discovery, null, FikiViewHolderType.Category),
    Discoverable(1, R.string.discoverable, R.string.discoverable_description, FikiViewHolderType.Switch),
    AgeAndProximity(2, R.string.age_and_proximity, null, FikiViewHolderType.Category),
    Age(3, R.string.age, R.string.age_message, FikiViewHolderType.RangeSlider),
    DistanceRadius(4, R.string.distance_radius, R.string.distance_radius_message, FikiViewHolderType.SeekBar),
    GenderPreferences(5, R.string.gender_preferences, null, FikiViewHolderType.Category),
    Men(6, R.string.men, null, FikiViewHolderType.Switch),
    Women(7, R.string.women, null, FikiViewHolderType.Switch),
    Relationships(8, R.string.relationships, null, FikiViewHolderType.Category),
    Friendship(9, R.string.friendship, R.string.friendship_description, FikiViewHolderType.Switch),
    Casual(10, R.string.casual, R.string.casual_description, FikiViewHolderType.Switch),
    Dating(11, R.string.dating, R.string.dating_description, FikiViewHolderType.Switch),
    Notifications(12, R.string.notifications, null, FikiViewHolderType.Category),
    NewMatches(13, R.string.new_matches, R.string.new_matches_description, FikiViewHolderType.Switch),
    NewMessages(14, R.string.new_messages, R.string.new_messages_description, FikiViewHolderType.Switch),
    NewAdmirers(15, R.string.new_admirers, R.string.new_admirers_description, FikiViewHolderType.Switch),
    Facebook(16, R.string.facebook, null, FikiViewHolderType.Category),
    AuthenticateViaFacebook(17, R.string.facebook_authentication_title, R.string.facebook_authentication_description, FikiViewHolderType.Button),
    LogOutViaFacebook(18, R.string.facebook_logout_title, R.string.facebook_logout_description, FikiViewHolderType.Button),
    UnlinkViaFacebook(19, R.string.facebook_unlink_title, R.string.facebook_unlink_description, FikiViewHolderType.Button);

    /**
     * Integer lookup alongside the built-in valueOf(String). An unknown value falls back to
     * Discovery, so valueOf(20) or valueOf(-1) returns the first row instead of throwing.
     */
    companion object {
        /**
         * Retrieve the appropriate [PreferencesPageType] based on the value
         *
         * @param value Value entry from [PreferencesPageType]
         *
         * @return      enum entry associated with the value - defaults to [Discovery]
         */
        fun valueOf(value: Int): PreferencesPageType = PreferencesPageType.values().firstOrNull { it.value == value } ?: Discovery
    }
}
