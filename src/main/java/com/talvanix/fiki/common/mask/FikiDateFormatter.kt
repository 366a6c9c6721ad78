package com.talvanix.fiki.common.mask

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class FikiDateFormatter(private val dateInputMaskType: DateInputMaskType) {
    var selection: Int = 0
    private var mon: Int = 0
    private var day: Int = 0
    private var year: Int = 0
    var current: String = ""
    private val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    private val cal = Calendar.getInstance()

    fun maskInput(s: CharSequence){
        /* Skip if the text is already the masked value */
        if (s.toString() == current) {
            return
        }

        /* Prepare for cleansing of the text */
        val cleanString = s.toString().replace(Regex("[^\\d.]|\\."), "")
        val cleanCurrentString = current.replace(regex = Regex("[^\\d.]|\\."), replacement = "")

        /* Find out where the slashes are */
        selection = cleanString.length
        var index = 2
        // Each full pair of digits passed adds one for the slash after it, up to two slashes. For
        // example, 3 digits give a selection of 4 ("12/3"), and 8 digits give 10.
        while (index <= cleanString.length && index < 6) {
            selection++
            index += 2
        }

        // When the digits are unchanged, for example after only a slash was deleted, the cursor
        // steps back one place.
        if (cleanString == cleanCurrentString) --selection //If we didn't change anything

        /* Pad with the date format while the input is incomplete */
        val ddmmyyyy = if (cleanString.length < dateInputMaskType.length) {
            // These fields stay zero until a full date is typed, so isValidBirthday returns false
            // for partial input.
            mon = 0
            day = 0
            year = 0
            cleanString + dateInputMaskType.dateFormat.substring(cleanString.length)
        } else {
            /* Clean up entries */
            mon = getMonth(cleanString)
            day = getDay(cleanString)
            year = getYear(cleanString)

            /* Check ranges of values */
            mon = when {
                mon < 1 -> 1
                mon > 12 -> 12
                else -> mon
            }
            // Month and year must both be set on cal before getActualMaximum, so the day cap
            // follows month length and leap years: with month 02 and day 31, 2020 caps the day at
            // 29 and 2021 at 28. MONTH is zero-based, hence mon-1. The day goes to 1 first, or a
            // lenient cal on the 29th to 31st rolls a shorter month into the next.
            cal[Calendar.DATE] = 1
            cal[Calendar.MONTH] = mon-1
            // A two-digit year is the latest such year up to now: in 2026, 26 is 2026 and 27 is
            // 1927.
            if (dateInputMaskType.length == 6) year += if (2000 + year > currentYear) 1900 else 2000
            // The year is held between 1900 and the year captured when this object was built.
            year = when {
                year < 1900 -> 1900
                year > currentYear -> currentYear
                else -> year
            }
            cal[Calendar.YEAR] = year

            /* Check days for different month lengths */
            day = when {
                day > cal.getActualMaximum(Calendar.DATE) -> cal.getActualMaximum(Calendar.DATE)
                else -> day
            }

            /* Time to set the formats */
            toNumericFormat(mon, day, if (dateInputMaskType.length == 6) year % 100 else year)
        }
        val currentFormat = formattedDateFromCleanString(ddmmyyyy)
        // With an empty clean string that matches the current one, the step back above leaves -1.
        selection = if(selection < 0) 0 else selection
        current = currentFormat
    }

    /**
     * The input must be at least the mask's full length. Digit positions depend on the mask order:
     * for DayMonthYear4Digit, "25122000" gives month 12.
     */
    fun getMonth(clean: String): Int {
        return when (dateInputMaskType) {
            DateInputMaskType.MonthDayYear4Digit, DateInputMaskType.MonthDayYear2Digit ->
                clean.substring(0..1).toInt()
            DateInputMaskType.DayMonthYear4Digit, DateInputMaskType.DayMonthYear2Digit,
            DateInputMaskType.Year2DigitMonthDay ->
                clean.substring(2..3).toInt()
            DateInputMaskType.Year4DigitMonthDay, DateInputMaskType.Year2DigitDayMonth ->
                clean.substring(4..5).toInt()
            else -> clean.substring(6..7).toInt()
        }
    }

    fun getDay(clean: String): Int {
        return when (dateInputMaskType) {
            DateInputMaskType.DayMonthYear4Digit, DateInputMaskType.DayMonthYear2Digit ->
                clean.substring(0..1).toInt()
            DateInputMaskType.MonthDayYear4Digit, DateInputMaskType.MonthDayYear2Digit,
            DateInputMaskType.Year2DigitDayMonth ->
                clean.substring(2..3).toInt()
            DateInputMaskType.Year2DigitMonthDay, DateInputMaskType.Year4DigitDayMonth ->
                clean.substring(4..5).toInt()
            else -> clean.substring(6..7).toInt()
        }
    }

    fun getYear(clean: String): Int {
        return when (dateInputMaskType) {
            DateInputMaskType.Year2DigitMonthDay, DateInputMaskType.Year2DigitDayMonth ->
                clean.substring(0..1).toInt()
            DateInputMaskType.Year4DigitMonthDay, DateInputMaskType.Year4DigitDayMonth ->
                clean.substring(0..3).toInt()
            DateInputMaskType.DayMonthYear2Digit, DateInputMaskType.MonthDayYear2Digit ->
                clean.substring(4..5).toInt()
            else -> clean.substring(4..7).toInt()
        }
    }

    /* Function to convert date string to a date object, falling back to now */
    fun parse(dateString: String): Date {
        val formatter = SimpleDateFormat(dateInputMaskType.dateFormat, Locale.getDefault())
        // An unparseable string yields the current date instead of an error.
        return try {
            formatter.parse(dateString)
        } catch (e: ParseException) {
            Date()
        }
    }

    fun toNumericFormat(mon: Int, day: Int, year: Int): String {
        return when (dateInputMaskType) {
            DateInputMaskType.MonthDayYear4Digit, DateInputMaskType.MonthDayYear2Digit ->
                String.format(dateInputMaskType.cleanFormat, mon, day, year)
            DateInputMaskType.DayMonthYear4Digit, DateInputMaskType.DayMonthYear2Digit ->
                String.format(dateInputMaskType.cleanFormat, day, mon, year)
            DateInputMaskType.Year4DigitMonthDay, DateInputMaskType.Year2DigitMonthDay ->
                String.format(dateInputMaskType.cleanFormat, year, mon, day)
            else -> String.format(dateInputMaskType.cleanFormat, year, day, mon)
        }
    }

    fun toFormattedDate(mon: Int, day: Int, year: Int): String {
        return when (dateInputMaskType) {
            DateInputMaskType.MonthDayYear4Digit ->
                String.format(Locale.getDefault(), "%02d/%02d/%04d", mon, day, year)
            DateInputMaskType.DayMonthYear4Digit ->
                String.format(Locale.getDefault(), "%02d/%02d/%04d", day, mon, year)
            DateInputMaskType.MonthDayYear2Digit ->
                String.format(Locale.getDefault(), "%02d/%02d/%02d", mon, day, year)
            DateInputMaskType.DayMonthYear2Digit ->
                String.format(Locale.getDefault(), "%02d/%02d/%02d", day, mon, year)
            DateInputMaskType.Year2DigitMonthDay ->
                String.format(Locale.getDefault(), "%02d/%02d/%02d", year, mon, day)
            DateInputMaskType.Year2DigitDayMonth ->
                String.format(Locale.getDefault(), "%02d/%02d/%02d", year, day, mon)
            DateInputMaskType.Year4DigitMonthDay ->
                String.format(Locale.getDefault(), "%04d/%02d/%02d", year, mon, day)
            DateInputMaskType.Year4DigitDayMonth -> {
                String.format(Locale.getDefault(), "%04d/%02d/%02d", year, day, mon)
            }
        }
    }

    fun toFikiFormattedDate(mon: Int, day: Int, year: Int): String {
        val numericDate = when (dateInputMaskType) {
            DateInputMaskType.MonthDayYear4Digit, DateInputMaskType.MonthDayYear2Digit ->
                String.format(dateInputMaskType.cleanFormat, mon, day, year)
            DateInputMaskType.DayMonthYear4Digit, DateInputMaskType.DayMonthYear2Digit ->
                String.format(dateInputMaskType.cleanFormat, day, mon, year)
            DateInputMaskType.Year4DigitMonthDay, DateInputMaskType.Year2DigitMonthDay ->
                String.format(dateInputMaskType.cleanFormat, year, mon, day)
            DateInputMaskType.Year4DigitDayMonth, DateInputMaskType.Year2DigitDayMonth ->
                String.format(dateInputMaskType.cleanFormat, year, day, mon)
        }
        return formattedDateFromCleanString(numericDate)
    }

    /**
     * This expects at least the mask's length in characters, split as the mask's groups with the
     * rest last. For example, "12252000" becomes "12/25/2000", and "20001225" with a year-first
     * mask "2000/12/25".
     */
    fun formattedDateFromCleanString(clean: String): String {
        val first = if (dateInputMaskType.dateFormat.startsWith("yyyy")) 4 else 2
        return String.format("%s/%s/%s",
            clean.substring(0 until first),
            clean.substring(first until first + 2),
            clean.substring(first + 2))
    }

    /**
     * This is true only when the last complete date is more than 18 years before now. ageCal keeps
     * the current time of day and localCal is at midnight, so the 18th birthday itself passes.
     */
    fun isValidBirthday(): Boolean {
        if(mon > 0 && day > 0 && year > 0) {
            val localCal = GregorianCalendar(year, mon-1, day)
            val ageCal = GregorianCalendar()
            ageCal.add(Calendar.YEAR, -18)
            return ageCal.after(localCal)
        }
        return false
    }
}
