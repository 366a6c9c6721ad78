package com.talvanix.fiki.common.ui

interface EnableViewPaging {

    /**
     * This is mutable, so implementers must support toggling it at runtime.
     */
    var isSwipingEnabled: Boolean
}
