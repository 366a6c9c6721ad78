/*
 * Loads another user's profile and adds or removes the current user's match with them, keeping the
 * peopleYouAdmire list held in FikiDataStore in step with the server. Network calls go through
 * FikiAdaptation with Retrofit callbacks, and addMatch and deleteMatch use FikiInteractor helpers
 * to read the responses. The local list is changed only from inside those response paths. Every
 * local list access first builds any missing nested containers and then wraps the list in a
 * MatchesController.
 */
package com.talvanix.fiki.interaction

import com.talvanix.fiki.adapter.FikiAdaptation
import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.api.model.FikiMatch
import com.talvanix.fiki.api.model.FikiUserProfile
import com.talvanix.fiki.api.model.FikiUserProfileMatches
import com.talvanix.fiki.common.FikiDataStore
import com.talvanix.fiki.common.match.MatchesController

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileReadOnlyInteractor(
    private val fikiAdapter: FikiAdaptation,
    private val logAdapter: LogAdaptation,
    private val fikiDataStore: FikiDataStore) : FikiInteractor() {

    fun getUserProfile(userId: Long?, successCallback: (profile: FikiUserProfile) -> Unit, failureCallback: (Throwable) -> Unit) {
        val responseCallback = object : Callback<FikiUserProfile> {
            // In this override both call and response are nullable, so a null response takes the
            // failure path with a null message.
            override fun onResponse(call: Call<FikiUserProfile>?, response: Response<FikiUserProfile>?) {
                if (response != null && response.isSuccessful) {
                    logAdapter.d("response=" + response.body())
                    response.body()?.let { successCallback.invoke(it) }
                } else {
                    logAdapter.d("Code: " + response?.code() + " Message: " + response?.message())
                    failureCallback.invoke(Throwable(response?.message()))
                }
            }

            override fun onFailure(call: Call<FikiUserProfile>, t: Throwable) {
                t.printStackTrace()
                failureCallback.invoke(t)
            }
        }
        fikiAdapter.getUserProfile(userId, responseCallback)
    }

    fun addMatch(recipientId: Long, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        // The server is asked only when the recipient is not already in the local list; if a match
        // is already present, no request is made.
        if (findMatchId(recipientId) == null) {
            val responseCallback = object : Callback<FikiMatch> {
                override fun onResponse(call: Call<FikiMatch>, response: Response<FikiMatch>) {
                    // parseResponse hands over a possibly null match; only a non-null match is
                    // added locally, but the caller is told of success either way.
                    parseResponse(response, { match ->
                        match?.let { addMatchToDataStore(it) }
                        successCallback.invoke()
                    }, failureCallback)
                }

                override fun onFailure(call: Call<FikiMatch>, t: Throwable) {
                    t.printStackTrace()
                    failureCallback.invoke(t)
                }
            }
            // The current userId fills both of the first two positions; with no userId stored,
            // nothing is sent.
            fikiDataStore.userId?.let { fikiAdapter.addMatch(it, it, recipientId, 0, responseCallback) }
        }
    }

    fun deleteMatch(recipientId: Long, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        // The local removal is passed to the FikiInteractor helper together with the caller's
        // callbacks rather than run here, so nothing is removed locally at the time of the
        // request.
        val responseCallback = getAccessTokenRevokedResponseCallback({ deleteMatchFromDataStore(recipientId) }, successCallback, failureCallback)
        fikiDataStore.userId?.let { fikiAdapter.deleteMatchByPair(it, it, recipientId, responseCallback) }
    }

    /**
     * A null result means no local match is known for this recipient, which addMatch treats as the
     * signal to create one.
     */
    fun findMatchId(recipientId: Long): Long? {
        createUserProfileMatchesIfNeeded()
        return MatchesController(fikiDataStore.userProfile?.userProfileMatches?.peopleYouAdmire).find(recipientId)
    }

    fun addMatchToDataStore(match: FikiMatch) {
        createUserProfileMatchesIfNeeded()
        MatchesController(fikiDataStore.userProfile?.userProfileMatches?.peopleYouAdmire).add(match)
    }

    private fun deleteMatchFromDataStore(recipientId: Long) {
        createUserProfileMatchesIfNeeded()
        MatchesController(fikiDataStore.userProfile?.userProfileMatches?.peopleYouAdmire).delete(recipientId)
    }

    /**
     * With no userProfile at all, the ?. chains do nothing and MatchesController then receives
     * null. Otherwise, both userProfileMatches and its peopleYouAdmire list exist afterwards, as
     * objects held inside the stored profile.
     */
    private fun createUserProfileMatchesIfNeeded() {
        if (fikiDataStore.userProfile?.userProfileMatches == null) fikiDataStore.userProfile?.userProfileMatches = FikiUserProfileMatches()
        if (fikiDataStore.userProfile?.userProfileMatches?.peopleYouAdmire == null) fikiDataStore.userProfile?.userProfileMatches?.peopleYouAdmire = ArrayList()
    }
}
