/*
 * Maps nullable Booleans to 1 or 0; only 1 maps back to true.
 */
package com.talvanix.fiki.extensions

fun Boolean?.toInt(): Int? {
	
	return if (this != null && this) 1 else 0
}

fun Int?.toBoolean(): Boolean  {
	
	return this != null && this == 1
}
