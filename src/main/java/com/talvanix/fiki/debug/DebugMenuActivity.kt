/*
 * Shows a debug screen that mirrors stored debug preferences into checkboxes and writes user
 * changes back. Changes go to FikiApplication.preferencesAdapter and are applied live to
 * FikiApplication.fikiAdapter. The screen can also store an access token typed by hand, or switch
 * the API environment. Switching the environment clears the token, logs out of Facebook, rebuilds
 * the application dependencies and restarts the app. The API logging level moves through the
 * preferences: click handlers write it, and updateText reads it back, shows it and pushes it to
 * the adapter.
 */
package com.talvanix.fiki.debug

import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.FikiAPI
import com.talvanix.fiki.api.FikiApiConfig.EnvironmentType
import com.talvanix.fiki.common.BaseActivity

class DebugMenuActivity : BaseActivity() {

    /*******************************
     *        Lifecycle Methods
     *******************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_menu)
    }

    override fun onStart() {
        super.onStart()
        // These run on every start rather than once in onCreate. Returning to the screen therefore
        // reloads stored values and re-installs the listeners.
        setUpAccessTokenEditText()
        loadDebugSettings()
    }

    /*******************************
     *        Access Token
     *******************************/
    private fun setUpAccessTokenEditText() {
        val preferencesAdapter = FikiApplication.preferencesAdapter
        findViewById<EditText>(R.id.accessTokenEditText)?.apply {
            val editText = this
            setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Only the Go action saves the token. Returning true for every action id
                    // consumes all other editor actions as well.
                    when (actionId) {
                        EditorInfo.IME_ACTION_GO -> {
                            // The token is written both to preferences and to FikiAPI, so it
                            // survives a restart and is also usable at once. Launching the splash
                            // activity then starts the flow again with this token.
                            preferencesAdapter.accessToken = editText.text.toString()
                            FikiAPI.accessToken = editText.text.toString()
                            FikiApplication.router.launchSplashActivity(this@DebugMenuActivity)
                        }
                    }
                    return true
                }
            })
        }
    }

    /*******************************
     *        Debug Settings
     *******************************/
    private fun loadDebugSettings() {
        val preferencesAdapter = FikiApplication.preferencesAdapter
        val level = preferencesAdapter.apiLoggingLevel
        val domainProtocol = preferencesAdapter.domainProtocol
        updateText()

        findViewById<CheckBox>(R.id.useLegacyMediaDatabaseCheckBox).apply {
            isChecked = preferencesAdapter.useLegacy == true
        }

        findViewById<CheckBox>(R.id.domainProtocolCheckBox).apply {
            // The box is checked only when the stored value is exactly "https". A null or any
            // other value shows it unchecked.
            isChecked = domainProtocol == "https"

            setOnClickListener {
                preferencesAdapter.domainProtocol = if (isChecked) "https" else "http"
                // The protocol is read back from preferences and forwarded to the adapter only
                // when that read is non-null.
                preferencesAdapter.domainProtocol?.let { newDomainProtocol ->
                    FikiApplication.fikiAdapter.domainProtocol =
                        newDomainProtocol
                }
                updateText()
            }

        }

        // When no level is stored, both logging boxes keep their layout defaults. A level of 1
        // checks only the trace box, and 2 or more checks both.
        level?.let {
            findViewById<CheckBox>(R.id.traceApiMethodsCheckBox).apply {
                isChecked = it > 0
            }

            findViewById<CheckBox>(R.id.logApiInputCheckBox).apply {
                isChecked = it > 1
            }

            updateText()
        }

        findViewById<CheckBox>(R.id.traceApiMethodsCheckBox).apply {
            setOnClickListener {
                updateApiLoggingLevel()
                updateText()
            }
        }

        findViewById<CheckBox>(R.id.logApiInputCheckBox).apply {
            setOnClickListener {
                updateApiLoggingLevel()
                updateText()
            }
        }

        findViewById<CheckBox>(R.id.useLegacyMediaDatabaseCheckBox).apply {
            setOnClickListener {
                updateUseLegacy()
            }
        }

        findViewById<Button>(R.id.localHostAtHomeButton)?.apply {
            setOnClickListener {
                restartAppWithEnvironment(EnvironmentType.DevelopLocal)
            }
        }

        findViewById<Button>(R.id.localHostRemoteButton)?.apply {
            setOnClickListener {
                restartAppWithEnvironment(EnvironmentType.DevelopRemote)
            }
        }

        findViewById<Button>(R.id.ngrokButton)?.apply {
            setOnClickListener {
                restartAppWithEnvironment(EnvironmentType.Ngrok)
            }
        }

        findViewById<Button>(R.id.stageButton)?.apply {
            setOnClickListener {
                restartAppWithEnvironment(EnvironmentType.Stage)
            }
        }

        findViewById<Button>(R.id.liveButton)?.apply {
            setOnClickListener {
                restartAppWithEnvironment(EnvironmentType.Production)
            }
        }
    }

    private fun updateUseLegacy() {
        val preferencesAdapter = FikiApplication.preferencesAdapter
        findViewById<CheckBox>(R.id.useLegacyMediaDatabaseCheckBox).apply {
            preferencesAdapter.useLegacy = isChecked
        }
    }

    private fun updateApiLoggingLevel() {
        val preferencesAdapter = FikiApplication.preferencesAdapter
        // The mapping is trace alone to 1, trace with input logging to 2, and input logging alone
        // or nothing to 0. For example, trace checked and input unchecked skips the first branch
        // and yields 1.
        val level = when {
            findViewById<CheckBox>(R.id.logApiInputCheckBox).isChecked -> {
                when {
                    findViewById<CheckBox>(R.id.traceApiMethodsCheckBox).isChecked -> 2
                    findViewById<CheckBox>(R.id.traceApiMethodsCheckBox).isChecked -> 1
                    else -> 0
                }
            }
            findViewById<CheckBox>(R.id.traceApiMethodsCheckBox).isChecked -> 1
            else -> 0
        }

        preferencesAdapter.apiLoggingLevel = level
    }

    private fun updateText() {
        val preferencesAdapter = FikiApplication.preferencesAdapter
        val level = preferencesAdapter.apiLoggingLevel
        // This resolves the stored environment, which restartAppWithEnvironment writes as an enum
        // ordinal.
        val environment = EnvironmentType.valueOf(preferencesAdapter.environment)

        findViewById<TextView>(R.id.details)?.apply {
            val details =
                String.format(applicationContext.getString(R.string.debug_settings_details), level, environment.text)
            text = details
        }
        // Each refresh also applies the stored level to the adapter, so the click handlers take
        // effect at once through this call.
        level?.let { FikiApplication.fikiAdapter.logLevel = it }
    }

    /*******************************
     *      Launch Settings
     *******************************/
    private fun restartAppWithEnvironment(environment: EnvironmentType) {
        // Update Preference Adapter
        val preferencesAdapter = FikiApplication.preferencesAdapter
        // Changing the environment drops the saved and in-memory access tokens, so the restarted
        // app does not send the old token to the new environment.
        preferencesAdapter.environment = environment.ordinal
        preferencesAdapter.accessToken = null
        FikiAPI.accessToken = ""

        // Update FikiAdapter
        FikiApplication.fikiAdapter.environmentType = environment

        // Update Facebook Adapter
        FikiApplication.facebookAdapter.logout()

        // Recreate Dependencies
        FikiApplication.createDependencies(applicationContext)

        // Handler() binds to the current thread's looper. The restart is therefore queued 100 ms
        // later, after this click handler and the dependency rebuild above have returned.
        Handler().postDelayed({ FikiApplication.router.restartApp(this) }, 100)
    }
}
