/*
 * Defines the intro pages in display order, each pairing a numeric value with the string and image
 * resource ids that one page shows. The number of constants sets both the adapter's page count and
 * the activity's last-page check, so adding a constant adds a page and moves where the done button
 * appears.
 */
package com.talvanix.fiki.intro

import com.talvanix.fiki.R

enum class IntroPagerType(val value: Int, val titleId: Int, val descriptionId: Int, val imageResId: Int, val contentDescriptionId: Int) {

    Page1(
        value= 0,
        titleId = R.string.intro_title1,
        descriptionId = R.string.intro_description1,
        imageResId = R.mipmap.intro_screenshot_1,
        contentDescriptionId = R.string.intro_accessibility1
    ),
    Page2(
        value= 1,
        titleId = R.string.intro_title2,
        descriptionId = R.string.intro_description2,
        imageResId = R.mipmap.intro_screenshot_2,
        contentDescriptionId = R.string.intro_accessibility2
    ),
    Page3(
        value= 2,
        titleId = R.string.intro_title3,
        descriptionId = R.string.intro_description3,
        imageResId = R.mipmap.intro_screenshot_3,
        contentDescriptionId = R.string.intro_accessibility3
    ),
    Page4(
        value= 3,
        titleId = R.string.intro_title4,
        descriptionId = R.string.intro_description4,
        imageResId = R.mipmap.intro_screenshot_4,
        contentDescriptionId = R.string.intro_accessibility4
    ),
    Page5(
        value= 4,
        titleId = R.string.intro_title5,
        descriptionId = R.string.intro_description5,
        imageResId = R.mipmap.intro_screenshot_5,
        contentDescriptionId = R.string.intro_accessibility5
    );

    companion object {
        /**
         * Scans the constants in order for one whose value matches; an unmatched number such as 7
         * falls back to Page1 instead of failing.
         */
        fun valueOf(value: Int): IntroPagerType {
            for (type in values()) {
                if (type.value == value){
                    return type
                }
            }
            return Page1
        }
    }
}
