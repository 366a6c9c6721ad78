/*
 * Base for startup page presenters. It wraps four navigation callbacks supplied by the owner
 * behind onEnable, onDisable, onNext and onComplete, and requires each page to describe its title
 * and its left and right buttons. Font setup is delegated to the shared FontUtility.
 */
package com.talvanix.fiki.startup

import android.content.Context
import android.widget.TextView

import com.talvanix.fiki.common.FikiViewPresentationMarker
import com.talvanix.fiki.common.FontUtility

abstract class StartupViewAbstractPresenter(
        protected val fontUtility: FontUtility,
        private val enableCallback: () -> Unit,
        private val disableCallback: () -> Unit,
        private val onNextCallback: () -> Unit,
        private val onCompleteCallback: () -> Unit)
    : FikiViewPresentationMarker {


    fun onEnable() {
        enableCallback()
    }

    fun onDisable() {
        disableCallback()
    }

    fun onNext() {
        onNextCallback()
    }

    fun onComplete() {
        onCompleteCallback()
    }

    abstract val title: Int

    abstract val visibilityOfLeftButton: Int

    abstract val titleIdOfLeftButton: Int?

    abstract val callbackForLeftButton : () -> Unit

    abstract val visibilityOfRightButton: Int

    abstract val titleIdOfRightButton: Int?

    abstract val callbackForRightButton : () -> Unit

    /**
     * Does nothing when context is null. A null textView is still passed through to FontUtility
     * unchanged.
     */
    fun setFontAwesome(textView: TextView?, context: Context?) {
        context?.let {
            fontUtility.setFontAwesome(textView, it)
        }
    }
}
