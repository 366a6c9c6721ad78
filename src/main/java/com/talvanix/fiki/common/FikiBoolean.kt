package com.talvanix.fiki.common

/**
 * FikiBoolean - It is a logical data type that has three possible values: true, false, and undefined.
 */
enum class FikiBoolean {
    True,
    False,
    Undefined;

    companion object
    {
        /**
         * fromBoolean - Configures how a FikiBoolean is created from a Boolean.
         *
         * @param value The Boolean value that is designated to be used to create the FikiBoolean.
         */
        fun fromBoolean(value: Boolean?) = when(value) {
            // A null input maps to Undefined, so a missing value stays distinct from False.
            true -> True
            false -> False
            else -> Undefined
        }
    }
}
