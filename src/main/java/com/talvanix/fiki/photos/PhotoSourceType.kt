/*
 * Numbers the photo sources and steps between them without wrapping; valueOf maps stored numbers
 * back, defaulting to Facebook.
 */
package com.talvanix.fiki.photos

enum class PhotoSourceType(val value: Int) {
    Facebook(0),
    Instagram(1),
    Online(2),
    Google(3);

    fun next(): PhotoSourceType {
        // At Google, the last constant, next returns Online; previous at Facebook stays on
        // Facebook.
        return if (this.ordinal == values().size - 1)
            PhotoSourceType.Online
        else
            PhotoSourceType.values()[this.ordinal + 1]
    }

    fun previous(): PhotoSourceType {
        return if (this.ordinal == 0)
            PhotoSourceType.Facebook
        else
            PhotoSourceType.values()[this.ordinal - 1]
    }

    companion object {
        fun valueOf(value: Int): PhotoSourceType {
            values().forEach {
                if (it.value == value)
                    return it
            }

            return PhotoSourceType.Facebook
        }
    }
}
