/*
 * Interface with default methods that keeps a formatter's masked birthday text in step with the
 * profile interactor's birthday. Text input and date-picker values both write through to the
 * interactor.
 */
package com.talvanix.fiki.common

import com.talvanix.fiki.common.mask.FikiDateFormatter
import com.talvanix.fiki.interaction.ProfileModelInteractor

import java.util.Date

interface BirthdayPresenter {

    val profileModelInteractor: ProfileModelInteractor
    val fikiDateFormatter: FikiDateFormatter

    /**
     * A birthday is stored only when valid; a partly typed date sets it to null.
     */
    fun maskBirthdayInput(s: CharSequence) {
        fikiDateFormatter.maskInput(s)

        profileModelInteractor.birthday =
                if (fikiDateFormatter.isValidBirthday())
                     fikiDateFormatter.current
                else
                    null
    }

    fun providedBirthday() = fikiDateFormatter.current

    /**
     * Clamps the cursor to the text length: with length 5, selection 7 returns 5, while selection
     * 3 stays 3.
     */
    fun selectionForBirthday() =
            fikiDateFormatter.selection.run {
                val currentValue = fikiDateFormatter.current
                val currentValueLength = currentValue.length
                if (this < currentValueLength) fikiDateFormatter.selection else fikiDateFormatter.current.length
            }

    fun updateBirthday(year: Int, month: Int, dayOfMonth: Int) {
        val formattedString = fikiDateFormatter.toFikiFormattedDate(year, month, dayOfMonth)

        profileModelInteractor.birthday = formattedString
    }

    fun dateFromBirthday(): Date = TODO("not implemented")
}
