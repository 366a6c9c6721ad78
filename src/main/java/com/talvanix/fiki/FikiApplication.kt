/*
 * Builds one shared object graph when the process starts and publishes it through companion-object
 * fields that other code reads directly. onCreate sets the default Calligraphy font and then calls
 * createDependencies. That method builds leaf services first (logging, Gson, compressor,
 * analytics, cache, preferences), then seeds default preferences on a first run, then configures
 * the network adapter from those preferences, and finally builds the interactors that wrap it.
 * Most fields are lateinit, so reading one before createDependencies has run throws
 * UninitializedPropertyAccessException. The factory methods return a new interactor on each call,
 * built from the shared adapters.
 */
package com.talvanix.fiki

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.widget.Toast

import com.talvanix.fiki.adapter.FacebookAdapter
import com.talvanix.fiki.adapter.FikiAdaptation
import com.talvanix.fiki.adapter.FikiAdapter
import com.talvanix.fiki.adapter.GoogleCredentialsAdapter
import com.talvanix.fiki.adapter.InstagramAdapter
import com.talvanix.fiki.adapter.LocalCacheAdapter
import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.adapter.LogAdapter
import com.talvanix.fiki.adapter.PreferencesAdapter
import com.talvanix.fiki.api.FikiAPI
import com.talvanix.fiki.api.FikiApiConfig
import com.talvanix.fiki.api.LoggingInterceptor
import com.talvanix.fiki.common.AppCoroutineScope
import com.talvanix.fiki.common.FikiAnalysis
import com.talvanix.fiki.common.FikiAnalytics
import com.talvanix.fiki.common.FikiDataStore
import com.talvanix.fiki.common.FikiFacebookAnalysis
import com.talvanix.fiki.common.FikiMediaUploadAnalysis
import com.talvanix.fiki.common.FontUtility
import com.talvanix.fiki.common.MediaCompression
import com.talvanix.fiki.common.MediaCompressor
import com.talvanix.fiki.common.PathFinder
import com.talvanix.fiki.common.PermissionsUtility
import com.talvanix.fiki.common.mask.DateInputMaskType
import com.talvanix.fiki.common.mask.FikiDateFormatter
import com.talvanix.fiki.common.validate.EmailValidator
import com.talvanix.fiki.dashboard.messages.MessagesModelInteractor
import com.talvanix.fiki.dashboard.notifications.NotificationsModelInteractor
import com.talvanix.fiki.extensions.toInt
import com.talvanix.fiki.interaction.ChatModelInteractor
import com.talvanix.fiki.interaction.GoogleCredentialsInteractor
import com.talvanix.fiki.interaction.PhotosModelInteractor
import com.talvanix.fiki.interaction.PreferencesModelInteractor
import com.talvanix.fiki.interaction.ProfileModelInteractor
import com.talvanix.fiki.interaction.ProfileReadOnlyInteractor
import com.talvanix.fiki.interaction.UserModelInteractor
import com.talvanix.fiki.interaction.VideoModelInteractor
import com.talvanix.fiki.login.LoginModelInteractor
import com.talvanix.fiki.register.RegisterModelInteractor
import com.talvanix.fiki.router.FikiRouter
import com.talvanix.fiki.user.UserProfileInteractor
import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope

import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class FikiApplication : Application() {
    /**
     * Fields here are process-wide statics with no synchronization; they are written by
     * createDependencies and afterwards only read, except for the var color fields.
     */
    companion object {
        /**
         * Declared as FikiAnalysis but cast below to FikiFacebookAnalysis and
         * FikiMediaUploadAnalysis, so the object assigned here must implement both or those casts
         * throw ClassCastException.
         */
        private lateinit var analytics: FikiAnalysis
        lateinit var chatModelInteractor: ChatModelInteractor
        private lateinit var coroutineScope: CoroutineScope
        lateinit var emailValidator: EmailValidator
        lateinit var facebookAdapter: FacebookAdapter
        lateinit var fikiAdapter: FikiAdaptation
        lateinit var fikiDataStore: FikiDataStore
        lateinit var fikiDateFormatter: FikiDateFormatter
        lateinit var fontUtility: FontUtility
        private lateinit var googleCredentialsAdapter: GoogleCredentialsAdapter
        lateinit var googleCredentialsInteractor: GoogleCredentialsInteractor
        lateinit var gson: Gson
        /**
         * Stays 0 until createDependencies resolves it from R.color.white, so a view that reads it
         * earlier gets 0 instead of that color.
         */
        var headerViewTextColor: Int = 0
        private lateinit var instagramAdapter: InstagramAdapter
        private lateinit var localCache: LocalCacheAdapter
        lateinit var logAdapter: LogAdaptation
        private lateinit var loggingInterceptor: LoggingInterceptor
        private lateinit var mediaCompressor: MediaCompression
        lateinit var messagesModelInteractor: MessagesModelInteractor
        lateinit var notificationsModelInteractor: NotificationsModelInteractor
        private lateinit var pathFinder: PathFinder
        /**
         * Like headerViewTextColor, this holds 0 until createDependencies loads it from resources.
         */
        var peopleSearchTextColor: Int = 0
        lateinit var permissionsUtility: PermissionsUtility
        lateinit var photosModelInteractor: PhotosModelInteractor
        lateinit var preferencesAdapter: PreferencesAdapter
        lateinit var preferencesModelInteractor: PreferencesModelInteractor
        lateinit var profileModelInteractor: ProfileModelInteractor
        private lateinit var profileReadOnlyInteractor: ProfileReadOnlyInteractor
        lateinit var router: FikiRouter
        lateinit var userModelInteractor: UserModelInteractor
        lateinit var videoModelInteractor: VideoModelInteractor

        /**
         * Parsed when the companion is initialized, not in createDependencies, so calling
         * createDependencies again does not reset a value changed at runtime.
         */
        var headerViewBackgroundColor: Int = Color.parseColor("#FFC36EC3")

        /**
         * Shows a long toast on the UI thread, so it can be called from a background thread. A
         * null or empty message is dropped via orEmpty, and so is the exact text "There were no
         * results returned.", so an empty result set produces no toast.
         */
        fun showError(activity: Activity, message: String?) {
            if (message.orEmpty().isNotEmpty() && message != "There were no results returned.") {
                activity.runOnUiThread {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }
            }
        }

        /**
         * Returns a new instance on each call, all sharing the companion's adapter, data store and
         * Gson; it requires createDependencies to have run first.
         */
        fun newUserProfileInteractor(): UserProfileInteractor {
            return UserProfileInteractor(
                fikiAdapter = fikiAdapter,
                logAdapter = logAdapter,
                fikiDataStore = fikiDataStore,
                gson = gson
            )
        }

        /**
         * Builds its own GoogleCredentialsAdapter instead of using the companion's
         * googleCredentialsAdapter; both are constructed from the same preferencesAdapter and
         * logAdapter.
         */
        fun newLoginModelInteractor(): LoginModelInteractor {
            return LoginModelInteractor(
                fikiAdapter = fikiAdapter,
                facebookAdapter = facebookAdapter,
                googleCredentialsAdapter = GoogleCredentialsAdapter(
                    preferencesAdapter = preferencesAdapter,
                    logAdapter = logAdapter
                ),
                preferencesAdapter = preferencesAdapter,
                logAdapter = logAdapter
            )
        }

        /**
         * Same wiring as newLoginModelInteractor except that no FacebookAdapter is passed.
         */
        fun newRegisterModelInteractor(): RegisterModelInteractor {
            return RegisterModelInteractor(
                fikiAdapter = fikiAdapter,
                googleCredentialsAdapter = GoogleCredentialsAdapter(
                    preferencesAdapter = preferencesAdapter,
                    logAdapter = logAdapter
                ),
                preferencesAdapter = preferencesAdapter,
                logAdapter = logAdapter
            )
        }

        /**
         * Order matters: logAdapter must exist before the interceptor, cache and adapters that
         * take it; preferences must be seeded before they are read; fikiAdapter and fikiDataStore
         * must come before the interactors; and the profile and preferences interactors must come
         * before userModelInteractor. Calling this again replaces every instance, and objects
         * already holding the old ones keep them.
         */
        fun createDependencies(applicationContext: Context) {
            // App Coroutine Scope
            coroutineScope = AppCoroutineScope()

            // Miscellaneous
            peopleSearchTextColor = ContextCompat.getColor(applicationContext, R.color.people_search_text_color)
            headerViewTextColor = ContextCompat.getColor(applicationContext, R.color.white)
            permissionsUtility = PermissionsUtility()
            fikiDateFormatter = FikiDateFormatter(DateInputMaskType.MonthDayYear4Digit)
            router = FikiRouter()
            emailValidator = EmailValidator()
            logAdapter = LogAdapter()
            gson = Gson()
            pathFinder = PathFinder()

            // Media Compression
            mediaCompressor = MediaCompressor(applicationContext)

            // Analytics
            analytics = FikiAnalytics()

            // Interceptor
            loggingInterceptor = LoggingInterceptor(logAdapter)

            // Cache
            localCache = LocalCacheAdapter(applicationContext.cacheDir, logAdapter)

            // Preferences
            preferencesAdapter = PreferencesAdapter(applicationContext)
            // First-run detection: when domainProtocol is null or empty, the block stores
            // defaults. For example, on a fresh install null becomes "" through orEmpty, so
            // "https", useLegacy true, the configured environment's ordinal and logging level 0
            // are written. On later launches a stored protocol skips the block; the value ifEmpty
            // returns is discarded.
            preferencesAdapter.domainProtocol.orEmpty().ifEmpty {
                preferencesAdapter.domainProtocol = "https"
                // Stored as a Boolean and converted with toInt when passed to FikiAdapter as
                // useLegacy.
                preferencesAdapter.useLegacy = true
                // Stored as an ordinal, so the saved Int depends on the declaration order of the
                // EnvironmentType constants, and reordering them changes what an existing stored
                // value maps to.
                preferencesAdapter.environment = FikiApiConfig.environment.ordinal
                preferencesAdapter.apiLoggingLevel = 0
            }

            // Set Access Token
            FikiAPI.accessToken = preferencesAdapter.accessToken

            // Read back after seeding; the value is passed to FikiAdapter with !!, which throws
            // NullPointerException if it is null at that point.
            val domainProtocol = preferencesAdapter.domainProtocol

            // Converts the stored Int back into an EnvironmentType. Its forceLocalHost and text
            // values feed FikiAdapter and the log line below.
            val environment = FikiApiConfig.EnvironmentType.valueOf(preferencesAdapter.environment)
            // Nullable like domainProtocol, and likewise unwrapped with !! when FikiAdapter is
            // built.
            val apiLoggingLevel = preferencesAdapter.apiLoggingLevel
            logAdapter.i("domain protocol=[$domainProtocol] apiLoggingLevel=[$apiLoggingLevel]")
            logAdapter.i("environment=[${environment.text}]")

            // Google Credentials
            googleCredentialsAdapter = GoogleCredentialsAdapter(
                preferencesAdapter = preferencesAdapter,
                logAdapter = logAdapter
            )

            // Facebook
            facebookAdapter = FacebookAdapter(
                gson = Gson(),
                logAdapter = logAdapter,
                analytics = FikiApplication.analytics as FikiFacebookAnalysis
            )

            // Instagram
            instagramAdapter = InstagramAdapter(logAdapter = logAdapter)

            // Fiki Adapter
            fikiAdapter = FikiAdapter(
                logLevel = apiLoggingLevel!!,
                useLocalHost = environment.forceLocalHost,
                domainProtocol = domainProtocol!!,
                environmentType = environment,
                useLegacy = preferencesAdapter.useLegacy.toInt(),
                interceptor = loggingInterceptor,
                logAdapter = logAdapter,
                localCache = localCache
            )

            // Fiki Data Store
            fikiDataStore = FikiDataStore()

            // Models and Interactors
            profileModelInteractor = ProfileModelInteractor(
                fikiAdapter = fikiAdapter,
                facebookAdapter = facebookAdapter,
                instagramAdapter = instagramAdapter,
                googleCredentialsAdapter = googleCredentialsAdapter,
                preferencesAdapter = preferencesAdapter,
                logAdapter = logAdapter,
                fikiDataStore = fikiDataStore,
                gson = gson
            )
            profileReadOnlyInteractor = ProfileReadOnlyInteractor(
                fikiAdapter = fikiAdapter,
                logAdapter = logAdapter,
                fikiDataStore = fikiDataStore
            )
            // Notifications and messages get the same fikiDataStore instance, so both read and
            // write the same shared store.
            notificationsModelInteractor = NotificationsModelInteractor(
                gson = gson,
                fikiAdapter = fikiAdapter,
                fikiDataStore = fikiDataStore
            )
            messagesModelInteractor = MessagesModelInteractor(
                gson = gson,
                fikiAdapter = fikiAdapter,
                fikiDataStore = fikiDataStore
            )
            // Runs work on the app-wide coroutineScope created at the top of createDependencies
            // and shares mediaCompressor and pathFinder with photosModelInteractor.
            videoModelInteractor = VideoModelInteractor(
                compressor = mediaCompressor,
                analytics = FikiApplication.analytics as FikiMediaUploadAnalysis,
                fikiAdapter = fikiAdapter,
                logAdapter = logAdapter,
                fikiDataStore = fikiDataStore,
                coroutineScope = coroutineScope,
                pathFinder = pathFinder,
                gson = gson
            )
            // Must be built before userModelInteractor, which takes this instance as a constructor
            // argument.
            preferencesModelInteractor = PreferencesModelInteractor(
                logAdapter = logAdapter,
                preferencesAdapter = preferencesAdapter,
                fikiAdapter = fikiAdapter,
                fikiDataStore = fikiDataStore
            )
            // Needs analytics cast to FikiMediaUploadAnalysis, as videoModelInteractor does, plus
            // the Facebook and Instagram adapters for importing media.
            photosModelInteractor = PhotosModelInteractor(
                compressor = mediaCompressor,
                analytics = FikiApplication.analytics as FikiMediaUploadAnalysis,
                fikiAdapter = fikiAdapter,
                facebookAdapter = facebookAdapter,
                instagramAdapter = instagramAdapter,
                logAdapter = logAdapter,
                gson = gson,
                coroutineScope = coroutineScope,
                fikiDataStore = fikiDataStore,
                pathFinder = pathFinder
            )
            // Composes the already-built profile and preferences interactors with the shared data
            // store, so it must stay below both assignments.
            userModelInteractor = UserModelInteractor(
                profileModelInteractor = profileModelInteractor,
                preferencesModelInteractor = preferencesModelInteractor,
                fikiDataStore = fikiDataStore
            )
            // Takes only Gson and fikiAdapter; unlike most other interactors it receives no
            // fikiDataStore.
            chatModelInteractor = ChatModelInteractor(
                gson = gson,
                fikiAdapter = fikiAdapter
            )
            googleCredentialsInteractor = GoogleCredentialsInteractor(
                googleCredentialsAdapter = googleCredentialsAdapter
            )

            // Font Utility
            fontUtility = FontUtility(logAdapter = logAdapter, preferencesAdapter = preferencesAdapter)
        }
    }

    /**
     * Runs once per process before any activity is created, so every companion field is set before
     * screens read it.
     */
    override fun onCreate() {
        super.onCreate()

        // Installed before createDependencies and before any activity inflates views, so the
        // default font path from resources applies to the first screen.
        CalligraphyConfig.initDefault(
            CalligraphyConfig.Builder()
                .setDefaultFontPath(applicationContext.getString(R.string.font_path))
                .setFontAttrId(R.attr.fontPath)
                .build()
        )

        // Receives the application context, which lives as long as the process, so adapters that
        // keep it (preferences, cache directory, media compressor) are not tied to a shorter-lived
        // context.
        createDependencies(applicationContext)
    }
}
