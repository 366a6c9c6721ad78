/*
 * Lists the relationship kinds with power-of-two codes, steps through them in declaration order,
 * and turns a stored integer code back into an entry.
 */
package com.talvanix.fiki.preferences.relationship

enum class RelationshipPreferenceType(val value: Int) {
    None(0),
    Friendship(1),
    Casual(2),
    Dating(4);

    /**
     * Returns null after the last entry, Dating, and previous returns null before None.
     */
    fun next(): RelationshipPreferenceType? {
        return if (this.ordinal == RelationshipPreferenceType.values().size - 1)
            null
        else
            RelationshipPreferenceType.values()[this.ordinal + 1]
    }

    fun previous(): RelationshipPreferenceType? {
        return if (this.ordinal == 0) {
            null
        } else RelationshipPreferenceType.values()[this.ordinal - 1]
    }

    companion object {
        /**
         * Matches exact codes only: valueOf(6) finds no entry and returns None.
         */
        fun valueOf(value: Int): RelationshipPreferenceType {
            RelationshipPreferenceType.values().forEach { relationshipPreferenceType ->
                if (relationshipPreferenceType.value == value)
                    return relationshipPreferenceType
            }
            return RelationshipPreferenceType.None
        }
    }
}
