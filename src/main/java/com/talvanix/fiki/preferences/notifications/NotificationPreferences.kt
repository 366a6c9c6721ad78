/*
 * Lists the notification choices with power-of-two codes, steps through them in declaration order,
 * and turns a stored integer code back into an entry.
 */
package com.talvanix.fiki.preferences.notifications

enum class NotificationPreferences(val value: Int) {
    None(0),
    NewMatches(1),
    NewMessages(2),
    NewAdmirers(4);

    /**
     * Returns null after the last entry, NewAdmirers, so callers can stop a forward walk there.
     */
    fun next(): NotificationPreferences? {
        return if (this.ordinal == NotificationPreferences.values().size - 1) {
            null
        } else {
            NotificationPreferences.values()[this.ordinal + 1]
        }
    }

    fun previous(): NotificationPreferences? {
        return if (this.ordinal == 0) {
            null
        } else NotificationPreferences.values()[this.ordinal - 1]
    }

    companion object {
        /**
         * Matches exact codes only: valueOf(3) finds no entry and falls back to None.
         */
        fun valueOf(value: Int): NotificationPreferences {
            NotificationPreferences.values().forEach { notificationPreference ->
                if (notificationPreference.value == value)
                    return notificationPreference
            }
            return NotificationPreferences.None
        }
    }
}
