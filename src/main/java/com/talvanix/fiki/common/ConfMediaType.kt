/*
 * Media kinds, each carrying a fixed integer code: Image 1, Video 2.
 */
package com.talvanix.fiki.common

enum class ConfMediaType (val value: Int) {Image(1), Video(2)}
