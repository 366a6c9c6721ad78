/*
 * Defines the five dashboard pages in display order, each with an integer key, a title string
 * resource, the visibility and optional label of the left and right header buttons, and the view
 * class to load for that page. next and previous step through the declaration order and stop at
 * the ends instead of wrapping around. valueOf(Int) turns a stored integer back into a page.
 */
package com.talvanix.fiki.dashboard

import android.view.View

import com.talvanix.fiki.R
import com.talvanix.fiki.dashboard.messages.MessagesView
import com.talvanix.fiki.dashboard.notifications.NotificationsView
import com.talvanix.fiki.help.HelpView
import com.talvanix.fiki.preferences.PreferencesView
import com.talvanix.fiki.profile.read.ProfileReadOnlyView

/**
 * next and previous move by ordinal, while valueOf matches on value. In every entry below the two
 * are equal, so keep them equal when adding or reordering entries.
 */
enum class DashboardPagerType(
    val value: Int,
    val titleId: Int,
    val leftButtonVisibility: Int,
    val leftButtonTitleResourceId: Int?,
    val rightButtonVisibility: Int,
    val rightButtonTitleResourceId: Int?,
    val instanceToLoad: Class<*>
) {

    Notifications(
        value = 0,
        titleId = R.string.notifications,
        leftButtonVisibility = View.INVISIBLE,
        leftButtonTitleResourceId = null,
        rightButtonVisibility = View.INVISIBLE,
        rightButtonTitleResourceId = null,
        instanceToLoad = NotificationsView::class.java
    ),

    Profile(
        value = 1,
        titleId = R.string.you,
        leftButtonVisibility = View.INVISIBLE,
        leftButtonTitleResourceId = null,
        rightButtonVisibility = View.VISIBLE,
        rightButtonTitleResourceId = R.string.fa_edit,
        instanceToLoad = ProfileReadOnlyView::class.java
    ),

    Messages(
        value = 2,
        titleId = R.string.messages,
        leftButtonVisibility = View.INVISIBLE,
        leftButtonTitleResourceId = null,
        rightButtonVisibility = View.INVISIBLE,
        rightButtonTitleResourceId = null,
        instanceToLoad = MessagesView::class.java
    ),

    Settings(
        value = 3,
        titleId = R.string.settings,
        leftButtonVisibility = View.INVISIBLE,
        leftButtonTitleResourceId = null,
        rightButtonVisibility = View.INVISIBLE,
        rightButtonTitleResourceId = null,
        instanceToLoad = PreferencesView::class.java
    ),

    Help(
        value = 4,
        titleId = R.string.help,
        leftButtonVisibility = View.INVISIBLE,
        leftButtonTitleResourceId = null,
        rightButtonVisibility = View.INVISIBLE,
        rightButtonTitleResourceId = null,
        instanceToLoad = HelpView::class.java
    );

    /**
     * On the last entry this returns Help, which is itself the last entry. So Settings.next() is
     * Help, and Help.next() stays Help.
     */
    operator fun next() = if (ordinal == DashboardPagerType.values().size - 1) Help else DashboardPagerType.values()[ordinal + 1]

    /**
     * On the first entry this stays at Notifications. So Profile.previous() is Notifications, and
     * Notifications.previous() is Notifications again.
     */
    fun previous() = if (ordinal == 0) Notifications else DashboardPagerType.values()[ordinal - 1]

    companion object {

        /**
         * This overloads the generated valueOf(String) and scans the entries one by one. For
         * example, valueOf(2) returns Messages, while an unknown key such as 7 or -1 falls back to
         * Notifications.
         */
        fun valueOf(value: Int): DashboardPagerType {
            DashboardPagerType.values().forEach { pagerType ->
                if (pagerType.value == value) {
                    return pagerType
                }
            }
            return Notifications
        }
    }
}
