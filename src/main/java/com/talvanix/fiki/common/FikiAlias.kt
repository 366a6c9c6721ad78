/*
 * Function type aliases that name callback shapes. Several are structurally identical, such as
 * Func, Action and ResendCodeAction, so a lambda that fits one fits the others. The numbered Func
 * aliases take nullable arguments.
 */
package com.talvanix.fiki.common

import com.talvanix.fiki.interaction.IAccountModelInteractor

typealias Func = () -> Unit
typealias Func1<T0> =           (T0?)           -> Unit
typealias Func2<T0, T1> =       (T0?, T1?)      -> Unit
typealias Func3<T0, T1, T2> =   (T0?, T1? , T2?) -> Unit

typealias Action = () -> Unit

typealias Success = (String?, String?, String?) -> Unit

typealias ResendCodeAction = () -> Unit
typealias ConfirmationAction = (String?) -> Unit

typealias LoginCallback = (String?, String?) -> Unit
typealias UserCallback = (IAccountModelInteractor) -> Unit
