/*
 * Ties each gender to a stored number, string resource and text, and converts numbers or text
 * back.
 */
package com.talvanix.fiki.common.type

import android.support.annotation.StringRes
import com.talvanix.fiki.R

enum class GenderType(val value: Int, @StringRes val stringResourceId: Int, val text: String) {

    Unknown(-1, R.string.unknown, "unknown"),
    Male(1, R.string.male, "male"),
    Female(2, R.string.female, "female");

    /**
     * Unknown gives Male and Male gives Female; Female, the last constant, returns itself.
     */
    operator fun next() = if (ordinal == GenderType.values().size - 1) Female else GenderType.values()[ordinal + 1]

    /**
     * Female gives Male, Male gives Unknown, and Unknown, the first constant, gives Male.
     */
    fun previous() = if (ordinal == 0) Male else GenderType.values()[ordinal - 1]

    companion object {

        fun valueOf(value: Int): GenderType {
            GenderType.values().forEach {
                if (it.value == value) {
                    return@valueOf it
                }
            }
            // An unmatched number gives Unknown, as the string lookup does.
            return Unknown
        }

        /**
         * Null or any text besides male/female gives Unknown.
         */
        fun valueOf(value: String?): GenderType = when (value?.toLowerCase()) {
            "male" -> Male
            "female" -> Female
            else -> Unknown
        }
    }
}
