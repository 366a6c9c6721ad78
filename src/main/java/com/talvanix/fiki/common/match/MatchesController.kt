/*
 * Keeps a caller-owned list of admirers, which may be null, and lets callers check whether a
 * person is in it, add a match converted to admirer form when its recipient is absent, and remove
 * entries by person id. Each operation scans the whole list comparing personId, and a null list
 * makes each one do nothing.
 */
package com.talvanix.fiki.common.match

import com.talvanix.fiki.api.model.FikiAdmirer
import com.talvanix.fiki.api.model.FikiMatch

class MatchesController(private val list: MutableList<FikiAdmirer>?) {

    /**
     * Returns recipientId itself when any entry's personId equals it, else null; once a hit is
     * found, the null check stops later entries from overwriting it.
     */
    fun find(recipientId: Long): Long? {
        var myMatchId: Long? = null
        list?.forEach { myMatch ->
            if (myMatchId == null) {
                myMatchId = if (myMatch.personId == recipientId) {
                    myMatch.personId
                } else {
                    null
                }
            }
        }

        return myMatchId
    }

    /**
     * A null candidate adds nothing because the copy is skipped; otherwise it is added only when
     * no entry already has its recipientId as personId.
     */
    fun add(myMatchCandidate: FikiMatch?) {
        var myMatch: FikiAdmirer? = null
        list?.forEach { admirer ->
            if (admirer.personId == myMatchCandidate?.recipientId) {
                myMatch = admirer
            }
        }
        // Only add if match is not already in the list
        if (myMatch == null) {
            val myAdmirer = if (myMatchCandidate != null) FikiAdmirer.copy(myMatchCandidate)
            else null

            myAdmirer?.let {
                list?.add(myAdmirer)
            }
        }
    }

    fun delete(recipientId: Long) {
        var myMatch: FikiAdmirer? = null
        // The scan keeps the last entry with that id, so a call removes only one entry even if
        // several share the id.
        list?.forEach { admirer ->
            if (admirer.personId == recipientId) {
                myMatch = admirer
            }
        }

        // Only delete the match if it is in the list
        myMatch?.let {
            list?.remove(it)
        }
    }

}
