/*
 * Reports whether a nullable string is non-empty and matches Android's standard email address
 * pattern.
 */
package com.talvanix.fiki.common.validate

import android.util.Patterns

class EmailValidator {
    fun isValid(target: String?) = when (target) {
        null -> false
        else -> {
            !(target.isEmpty()) &&
                    Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }
}
