/*
 * Lists the supported date input layouts, each with a numeric id, a date pattern, a zero-padded
 * format string and the digit count it needs, and lets callers step through them in declaration
 * order or look one up by id.
 */
package com.talvanix.fiki.common.mask

enum class DateInputMaskType(val value: Int,
                             val dateFormat: String,
                             val cleanFormat: String,
                             val length: Int) {
    MonthDayYear4Digit(0, "MMddyyyy", "%02d%02d%04d", 8),
    DayMonthYear4Digit(1, "ddMMyyyy", "%02d%02d%04d", 8),
    Year4DigitMonthDay(2, "yyyyMMdd", "%04d%02d%02d", 8),
    Year4DigitDayMonth(3, "yyyyddMM", "%04d%02d%02d", 8),
    MonthDayYear2Digit(4, "MMddyy", "%02d%02d%02d", 6),
    DayMonthYear2Digit(5, "ddMMyy", "%02d%02d%02d", 6),
    Year2DigitMonthDay(6, "yyMMdd", "%02d%02d%02d", 6),
    Year2DigitDayMonth(7, "yyddMM", "%02d%02d%02d", 6);


    /**
     * Steps forward by ordinal; the last constant, Year2DigitDayMonth, has no successor and yields
     * null.
     */
    operator fun next(): DateInputMaskType? = if (this.ordinal == values().size - 1) null else values()[this.ordinal + 1]

    /**
     * The first constant, MonthDayYear4Digit, yields null.
     */
    fun previous(): DateInputMaskType? = if (this.ordinal == 0) null else values()[this.ordinal - 1]

    companion object {
        /**
         * Linear search by id; an unknown id such as 9 falls back to MonthDayYear4Digit instead of
         * throwing.
         */
        fun valueOf(value: Int): DateInputMaskType {
            for (type in values()) {
                if (type.value == value) {
                    return type
                }
            }
            return MonthDayYear4Digit
        }
    }
}
