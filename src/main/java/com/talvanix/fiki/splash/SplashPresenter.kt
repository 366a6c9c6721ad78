/*
 * Picks the screen that follows the splash from stored preferences, and in the last case from a
 * profile fetch, and reports the choice only by calling one of its four callbacks.
 */
package com.talvanix.fiki.splash

import com.talvanix.fiki.adapter.PreferencesAdapter
import com.talvanix.fiki.interaction.ProfileModelInteractor

class SplashPresenter(private val profileModelInteractor: ProfileModelInteractor,
                      private val preferencesAdapter: PreferencesAdapter,
                      private val introCallback: () -> (Unit),
                      private val startupGuideCallback: () -> (Unit),
                      private val loginCallback: () -> (Unit),
                      private val mapCallback: () -> (Any)) {

    fun determineNextScreen() {
        val firstTimeLaunch = this.preferencesAdapter.getFirstTimeLaunch()

        // Only an explicit false leads to the intro; true or null go on to the token check.
        if (firstTimeLaunch == false) {
            this.introCallback()
        } else {
            val accessToken = this.preferencesAdapter.getAccessToken()

            // Only a non-null empty token leads to login; a null token falls through.
            if (accessToken?.isEmpty() == true) {
                this.loginCallback()
            } else {
                val didCompleteStartup = this.preferencesAdapter.getDidCompleteStartup()

                // Any stored value, even false, moves on to the profile fetch.
                if (didCompleteStartup == null) {
                    this.startupGuideCallback()
                } else {
                    // The first callback leads to the map screen, the second to login.
                    this.profileModelInteractor.getMyProfile({ this.mapCallback() },
                            { this.loginCallback() })
                }
            }
        }
    }
}
