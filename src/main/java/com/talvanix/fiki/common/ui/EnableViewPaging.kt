/*
 * Lets a pager's swiping be read and switched on or off.
 */
package com.talvanix.fiki.common.ui

interface EnableViewPaging {

    fun isSwipingEnabled(): Boolean

    fun setSwipingEnabled(isSwipingEnabled: Boolean)
}
