/*
 * Gives a CoroutineScope whose coroutines run on the IO dispatcher unless another context is
 * passed in.
 */
package com.talvanix.fiki.common

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class AppCoroutineScope(
    override val coroutineContext: CoroutineContext = Dispatchers.IO
): CoroutineScope
