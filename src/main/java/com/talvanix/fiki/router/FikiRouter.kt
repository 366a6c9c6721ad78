/*
 * Gathers the app's navigation and dialogs in one stateless class. Each launch method builds an
 * Intent for an app activity, a system action or a chooser, adds extras under BundleKeys keys plus
 * task flags, and starts it from the given context. Methods that expect a result cast that context
 * to Activity and pass a request code from the companion, so the calling activity's
 * onActivityResult can tell the results apart. All dialog helpers go through showDialogWithView,
 * which inflates an optional layout, hands it to a setup lambda, wires the buttons to callbacks
 * and shows the dialog.
 */
package com.talvanix.fiki.router

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.support.annotation.LayoutRes
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.telephony.SmsManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CalendarView
import android.widget.NumberPicker
import android.widget.Toast

import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiMessage
import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.audio.AudioRecordingActivity
import com.talvanix.fiki.chat.ChatActivity
import com.talvanix.fiki.common.AuthorizationInfo
import com.talvanix.fiki.common.BundleKeys
import com.talvanix.fiki.common.ConfMediaType
import com.talvanix.fiki.dashboard.DashboardActivity
import com.talvanix.fiki.debug.DebugMenuActivity
import com.talvanix.fiki.email.ChangeEmailActivity
import com.talvanix.fiki.extensions.toBoolean
import com.talvanix.fiki.info.AppInfoActivity
import com.talvanix.fiki.intro.IntroActivity
import com.talvanix.fiki.login.LogInActivity
import com.talvanix.fiki.map.MapsActivity
import com.talvanix.fiki.media.FullScreenImageActivity
import com.talvanix.fiki.media.FullScreenVideoActivity
import com.talvanix.fiki.password.change.ChangePasswordActivity
import com.talvanix.fiki.password.forgot.ForgotPasswordActivity
import com.talvanix.fiki.password.reset.ResetPasswordActivity
import com.talvanix.fiki.profile.edit.ProfileEditActivity
import com.talvanix.fiki.register.RegistrationActivity
import com.talvanix.fiki.splash.SplashActivity
import com.talvanix.fiki.startup.StartupActivity
import com.talvanix.fiki.user.UserProfileActivity
import com.facebook.FacebookSdk

import java.io.Serializable
import java.util.Calendar
import java.util.Date

import net.hockeyapp.android.FeedbackManager

/**
 * Nullable three-Int callback; the calendar dialogs call it with (year, month, dayOfMonth), where
 * month is zero-based as in Calendar and CalendarView.
 */
typealias PositiveClickInteger = ((Int, Int, Int) -> Unit)?
typealias DialogFinish = (() -> Unit)?

class FikiRouter {

  // Request codes 0 to 11 are distinct, so a single onActivityResult handler can tell which launch
  // produced a result; changing one means updating whatever matches on it.
  companion object {
    const val VideoRequest = 0
    const val PhotoRequest = 1
    const val PhotoGalleryRequest = 2
    const val RequestReadExternalStorage = 3
    const val RequestWriteExternalStorage = 4
    const val RequestCamera = 5
    const val VideoGalleryRequest = 6
    const val FikiMediaEditRequest = 7
    const val ProfileMediaSelected = 8
    const val MediaDeleted = 9
    const val AudioRecordRequest = 10
    const val MessageAttachment = 11
    /**
     * Extra key under which launchDashboardActivity stores the optional screen id.
     */
    const val LaunchScreenKey = "View To Display"
  }

  fun launchFeedbackScreen(context: Context) {
    FeedbackManager.showFeedbackActivity(context)
  }

  fun launchAppInfoActivity(context: Context) {
    val intent = Intent(context, AppInfoActivity::class.java)
    // Starting an activity from a context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK,
    // which is why most launchers here set it.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
  }

  // Relaunches the app's launcher activity without ending the process; FLAG_ACTIVITY_CLEAR_TOP
  // removes any activities above an existing instance of it in the task.
  fun restartApp(activity: Activity) {
    val currentContext: Context = activity.baseContext
    val currentPackageManager: PackageManager = currentContext.packageManager
    val currentPackageName: String = activity.baseContext.packageName
    val currentIntent = currentPackageManager.getLaunchIntentForPackage(currentPackageName)
    currentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    activity.startActivity(currentIntent)
  }

  fun launchDebugMenu(activity: Activity?) {
    val intent = Intent(activity, DebugMenuActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    // With a null activity the Intent is still built, but the safe call skips starting it.
    activity?.startActivity(intent)
  }

  fun launchWebBrowserWithPath(applicationContext: Context?, path: String) {
    // Opens the parsed URI with whichever app handles ACTION_VIEW for it, typically a browser for
    // http links.
    applicationContext?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(path)))
  }

  fun launchSplashActivity(applicationContext: Context?) {
    val intent = Intent(applicationContext, SplashActivity::class.java)
    // CLEAR_TASK together with NEW_TASK empties the existing task first, so Back cannot return to
    // screens opened before the splash.
    intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    applicationContext?.startActivity(intent)
  }

  fun launchIntroActivity(applicationContext: Context?) {
    val intent = Intent(applicationContext, IntroActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    applicationContext?.startActivity(intent)
  }

  fun launchChangePasswordActivity(applicationContext: Context?) {
    val intent = Intent(applicationContext, ChangePasswordActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    applicationContext?.startActivity(intent)
  }

  fun launchChangeEmailActivity(applicationContext: Context?) {
    val intent = Intent(applicationContext, ChangeEmailActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    applicationContext?.startActivity(intent)
  }

  fun launchResetPasswordActivity(applicationContext: Context?) {
    val intent = Intent(applicationContext, ResetPasswordActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    applicationContext?.startActivity(intent)
  }

  fun launchLoginActivity(applicationContext: Context?) {
    val intent = Intent(applicationContext, LogInActivity::class.java)
    // Clears the task like the splash launch, so screens from a previous session are gone once
    // login shows.
    intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    applicationContext?.startActivity(intent)
  }

  fun launchDashboardActivity(applicationContext: Context?, screenToLaunchId: Int? = null) {
    val intent = Intent(applicationContext, DashboardActivity::class.java)
    // The cast picks the putExtra(String, Serializable) overload, which accepts null; a boxed Int
    // is Serializable, so an id of 3 arrives as an Integer and a missing id as a null extra.
    intent.putExtra(FikiRouter.LaunchScreenKey, screenToLaunchId as Serializable?)
    intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    applicationContext?.startActivity(intent)
  }

  fun launchVideoIntent(applicationContext: Context?, uri: Uri) {
    // Starts the camera in video mode for a result under VideoRequest; EXTRA_OUTPUT tells the
    // camera app where to write the file, and quality 0 asks for low quality.
    val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30)
    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 7)
    (applicationContext as Activity).startActivityForResult(intent, FikiRouter.VideoRequest, null)
  }

  fun launchAudioRecordingActivity(applicationContext: Context) {
    // The recording screen's result comes back to the calling activity under AudioRecordRequest.
    val intent = Intent(applicationContext, AudioRecordingActivity::class.java)
    (applicationContext as Activity).startActivityForResult(intent, FikiRouter.AudioRecordRequest)
  }

  fun launchPhotoIntent(applicationContext: Context?) {
    // Without EXTRA_OUTPUT the camera app returns its photo in the result Intent rather than
    // writing a file.
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    (applicationContext as Activity).startActivityForResult(intent, FikiRouter.PhotoRequest)
  }

  fun launchMapsActivity(applicationContext: Context?) {
    val intent = Intent(applicationContext, MapsActivity::class.java)
    // Clears the task, so the map becomes the only screen in it.
    intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    applicationContext?.startActivity(intent)
  }

  fun launchUserActivity(applicationContext: Context?, userId: Long) {
    val intent = Intent(applicationContext, UserProfileActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    // The profile screen reads the user id from this extra.
    intent.putExtra(BundleKeys.UserIdProvidedKey, userId)
    applicationContext?.startActivity(intent)
  }

  fun launchForgotPasswordActivity(applicationContext: Context?) {
    val intent = Intent(applicationContext, ForgotPasswordActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    applicationContext?.startActivity(intent)
  }

  fun launchProfileEditScreen(applicationContext: Context?) {
    val intent = Intent(applicationContext, ProfileEditActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    applicationContext?.startActivity(intent)
  }


  fun launchStartUpActivity(applicationContext: Context?, flags: Int) {
    val intent = Intent(applicationContext, StartupActivity::class.java)
    // The caller's flags replace all flags on the Intent, so the caller decides the task
    // behaviour.
    intent.flags = flags
    applicationContext?.startActivity(intent)
  }

  fun launchChatActivity(applicationContext: Context?, userId: Long, recipientId: Long, personUserName: String, myImageSrc: String?, theirImageSrc: String?) {
    val intent = Intent(applicationContext, ChatActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.putExtra(BundleKeys.UserIdProvidedKey, userId)
    intent.putExtra(BundleKeys.RecipientIdProvidedKey, recipientId)
    intent.putExtra(BundleKeys.PersonUserNameProvidedKey, personUserName)
    // The image extras are added only when present, so ChatActivity sees them as absent rather
    // than null strings.
    if (myImageSrc != null) intent.putExtra(BundleKeys.MyImageSrcProvidedKey, myImageSrc)
    if (theirImageSrc != null) intent.putExtra(BundleKeys.TheirImageSrcProvidedKey, theirImageSrc)
    applicationContext?.startActivity(intent)
  }

  fun launchPhotoGalleryIntent(applicationContext: Context?) {
    val intent = Intent()
    intent.type = "image/*"
    intent.action = Intent.ACTION_GET_CONTENT
    // Wrapping in a chooser makes Android ask which app to pick from every time instead of using a
    // default; the chosen image comes back under PhotoGalleryRequest.
    val chooser = Intent.createChooser(intent, applicationContext?.getString(R.string.select_image))
    (applicationContext as Activity).startActivityForResult(chooser, FikiRouter.PhotoGalleryRequest, null)
  }

  fun launchVideoGalleryIntent(applicationContext: Context?) {
    val intent = Intent()
    intent.type = "video/*"
    intent.action = Intent.ACTION_GET_CONTENT
    // Same flow as the photo picker but limited to video types and answered under
    // VideoGalleryRequest.
    val chooser = Intent.createChooser(intent, applicationContext?.getString(R.string.select_image))
    (applicationContext as Activity).startActivityForResult(chooser, FikiRouter.VideoGalleryRequest, null)
  }

  fun launchEmailIntent(applicationContext: Context?, recipient: String, subject: String, body: String) {
    val intent = Intent(Intent.ACTION_SEND)
    intent.flags = (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.type = "plain/text"
    // EXTRA_EMAIL expects an array of addresses, so the single recipient is wrapped in one.
    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    intent.putExtra(Intent.EXTRA_TEXT, body)
    applicationContext?.startActivity(Intent.createChooser(intent, ""));
  }

  fun launchSignUpActivity(applicationContext: Context?, authorizationInfo: AuthorizationInfo? = null) {
    val intent = Intent(applicationContext, RegistrationActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    // Without authorization info the registration screen opens with no prefilled extras; with it,
    // all seven fields are passed under their own keys.
    if (authorizationInfo != null) {
      intent.putExtra(BundleKeys.FirstNameProvidedKey, authorizationInfo.firstName)
      intent.putExtra(BundleKeys.LastNameProvidedKey, authorizationInfo.lastName)
      intent.putExtra(BundleKeys.EmailProvidedKey, authorizationInfo.emailAddress)
      intent.putExtra(BundleKeys.ApplicationIdProvidedKey, authorizationInfo.applicationId)
      intent.putExtra(BundleKeys.UserIdProvidedKey, authorizationInfo.userId)
      intent.putExtra(BundleKeys.AccessTokenProvidedKey, authorizationInfo.accessToken)
      intent.putExtra(BundleKeys.BirthdayProvidedKey, authorizationInfo.birthday)
    }
    applicationContext?.startActivity(intent)
  }

  fun launchGooglePlayStore(applicationContext: Context?, appPackageName: String) {
    // The market scheme opens the store app directly; if no activity handles it, the catch below
    // retries with the web URL.
    val packageIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName))
    packageIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    try {
      applicationContext?.startActivity(packageIntent)
    } catch (e: ActivityNotFoundException) {
      // No store app installed: fall back to the web page
      applicationContext?.startActivity(
          Intent(
              Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)
          )
      )
    }

  }

  fun launchSettings(applicationContext: Context?) {
    val appSettingsIntent = Intent()
    appSettingsIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    // Builds the URI "package:com.talvanix.fiki", which the details settings screen uses to pick
    // the app to show.
    appSettingsIntent.data = Uri.fromParts("package", "com.talvanix.fiki", null)
    appSettingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    applicationContext?.startActivity(appSettingsIntent)
  }

  fun showAttachmentInFullScreen(applicationContext: Context?, message: FikiMessage) {
    // Message type 2 carries a video attachment, 3 an image attachment
    when (message.type) {
      2 -> {
        message.message?.let { showVideoInFullScreen(applicationContext, it) }
      }
      3 -> {
        message.message?.let { showImageInFullScreen(applicationContext, it) }
      }
    }
    // Checked after the launch attempt, so a null or empty message throws whatever its type, and
    // the caller must catch it.
    if (message.message.isNullOrEmpty()) throw Throwable("No attachment was found.")
  }

  fun showMediaInFullScreen(applicationContext: Context?, fikiUserMedia: FikiUserMedia, isEditable: Boolean) {
    // Missing user or user media ids make the method return silently without launching anything.
    val selectedUserId = fikiUserMedia.userId ?: return
    val selectedUserMediaId = fikiUserMedia.userMediaId ?: return
    val mediaId = fikiUserMedia.mediaId
    // Only an exact match with the image media id picks the image screen; every other id,
    // including null, opens the video screen.
    val cls = if (mediaId == ConfMediaType.Image.value) FullScreenImageActivity::class.java else FullScreenVideoActivity::class.java
    val intent = Intent(applicationContext, cls)
    intent.putExtra(BundleKeys.UserIdProvidedKey, selectedUserId)
    intent.putExtra(BundleKeys.UserMediaIdProvidedKey, selectedUserMediaId)
    intent.putExtra(BundleKeys.MediaIdProvidedKey, mediaId)
    intent.putExtra(BundleKeys.IsProfileImageKey, fikiUserMedia.isProfileImage.toBoolean())
    // The URL goes under both the image and video keys, so whichever screen was chosen finds it
    // under the key it reads.
    intent.putExtra(BundleKeys.UserImageKey, fikiUserMedia.mediaUrl)
    intent.putExtra(BundleKeys.UserVideoKey, fikiUserMedia.mediaUrl)
    intent.putExtra(BundleKeys.IsMediaEditable, isEditable)
    // Started in the caller's task, so that its result comes back.
    (applicationContext as Activity).startActivityForResult(intent, FikiRouter.FikiMediaEditRequest)
  }

  // Opens a view-only image with IsMediaEditable false, using the same request code as editable
  // media, so the result handler must tell the two cases apart.
  fun showImageInFullScreen(applicationContext: Context?, path: String) {
    val intent = Intent(applicationContext, FullScreenImageActivity::class.java)
    intent.putExtra(BundleKeys.UserImageKey, path)
    intent.putExtra(BundleKeys.IsMediaEditable, false)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    (applicationContext as Activity).startActivityForResult(intent, FikiRouter.FikiMediaEditRequest)
  }

  // Video counterpart of showImageInFullScreen, passing the path under UserVideoKey.
  fun showVideoInFullScreen(applicationContext: Context?, path: String) {
    val intent = Intent(applicationContext, FullScreenVideoActivity::class.java)
    intent.putExtra(BundleKeys.UserVideoKey, path)
    intent.putExtra(BundleKeys.IsMediaEditable, false)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    (applicationContext as Activity).startActivityForResult(intent, FikiRouter.FikiMediaEditRequest)
  }

  // Sends one SMS through the default SmsManager; the null sent and delivery intents mean the
  // success toast appears once the message is handed over, not when it is delivered.
  fun sendSMS(phoneNo: String, msg: String) {
    try {
      val smsManager = SmsManager.getDefault()
      smsManager.sendTextMessage(phoneNo, null, msg, null, null)
      // Toasts use the application context held by FacebookSdk, so no caller context is needed.
      Toast.makeText(
          FacebookSdk.getApplicationContext(),
          "Message Sent. Please look for a text message",
          Toast.LENGTH_LONG
      ).show()
    } catch (e: Exception) {
      // Any failure, such as a SecurityException without SMS permission, is shown as a toast with
      // the exception message instead of being rethrown.
      Toast.makeText(
          FacebookSdk.getApplicationContext(),
          e.message.toString(),
          Toast.LENGTH_LONG
      ).show()
      e.printStackTrace()
    }
  }

  // Puts a drawable at the start of the dialog's positive button; getButton returns a button only
  // once the dialog has been created, so this must run after show.
  private fun setImageForButton(alertDialog: AlertDialog, context: Context?, drawableResId: Int) {
    val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
    val drawable =
      if (context != null && context.resources != null) {
        context.resources.getDrawable(drawableResId, context.theme)
      } else {
        null
      }
    if (drawable != null) {
      // Shifts the drawable right by half its width while keeping its size: an intrinsic width of
      // 40 gives bounds from 20 to 60.
      drawable.setBounds((drawable.intrinsicWidth * 0.5).toInt(), 0, (drawable.intrinsicWidth * 1.5).toInt(), drawable.intrinsicHeight)
    }
    // A null drawable clears any existing start drawable on the button.
    button.setCompoundDrawables(drawable, null, null, null)
  }

  fun launchYearCalendarDialog(
    applicationContext: Context?,
    date: Date,
    positiveCallback: PositiveClickInteger,
    finishCallback: DialogFinish
  ) {
    // Year picker dialog: each scroll reports the new year together with the month and day of the
    // given date, and the Next button only signals completion.
    showDialogWithView(
      applicationContext = applicationContext,
      viewResourceId = R.layout.dialog_calendar_year_month,
      function = { dialogView ->
        if (dialogView != null) {
          val yearNumberPicker: NumberPicker? = dialogView.findViewById(R.id.yearPicker)
          val calendar = Calendar.getInstance()
          calendar.timeInMillis = date.time
          // The range runs from 1900 to the year of date, which is also the start value; for a
          // date in 2000 the picker offers 1900 to 2000 and starts at 2000.
          yearNumberPicker?.minValue = 1900
          yearNumberPicker?.maxValue = calendar.get(Calendar.YEAR)
          yearNumberPicker?.value = calendar.get(Calendar.YEAR)
          // Scrolling to 1995 calls positiveCallback with 1995 and the original zero-based month
          // and day of month, so the caller sees every intermediate value.
          yearNumberPicker?.setOnValueChangedListener { _, _, newValue -> positiveCallback?.invoke(newValue, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) }
        }
      },
      positiveText = applicationContext?.getString(R.string.next),
      positiveCallback = { finishCallback?.invoke() },
      titleResourceId = R.string.select_birthday_year
    )
  }

  fun launchCalendarDialog(applicationContext: Context?, date: Date, positiveCallback: PositiveClickInteger) {
    // Reuses the year-month layout but looks up its CalendarView; the chosen date is reported on
    // every change, and the Done button only closes the dialog.
    showDialogWithView(
      applicationContext = applicationContext,
      viewResourceId = R.layout.dialog_calendar_year_month,
      function = { dialogView ->
        if (dialogView != null) {
          val calendar: CalendarView? = dialogView.findViewById(R.id.calendarView)
          val instance = Calendar.getInstance()
          instance.time = date
          // Sets the calendar's shown date in milliseconds from the given Date.
          calendar?.date = instance.timeInMillis
          calendar?.setOnDateChangeListener { _, year, month, dayOfMonth -> positiveCallback?.invoke(year, month, dayOfMonth) }
        }
      },
      positiveText = applicationContext?.getString(R.string.done),
      titleResourceId = R.string.birthday
    )
  }

  // Returns the dialog so the caller can dismiss it when the work ends; null comes back when no
  // live Activity is available.
  fun launchWaitDialog(applicationContext: Context?, viewGroup: ViewGroup?, titleResourceId: Int): AlertDialog? {
    return showDialogWithView(
      applicationContext = applicationContext,
      viewGroup = viewGroup,
      viewResourceId = R.layout.dialog_wait,
      titleResourceId = titleResourceId,
      cancellable = true
    )
  }

  // With a null negativeText and no negative callback, only the positive button appears; a
  // non-null positiveText gives a button even when positiveCallback is null.
  fun launchAlert(applicationContext: Context?, titleResourceId: Int, messageResourceId: Int, positiveText: String, negativeText: String?, positiveCallback: (() -> Unit)?) {
    showDialogWithView(
      applicationContext = applicationContext,
      titleResourceId = titleResourceId,
      messageResourceId = messageResourceId,
      positiveText = positiveText,
      negativeText = negativeText,
      positiveCallback = positiveCallback
    )
  }

  // Two-button variant in which both callbacks are required.
  fun launchAlert(applicationContext: Context?, titleResourceId: Int, messageResourceId: Int, positiveText: String, negativeText: String, positiveCallback: () -> Unit, negativeCallback: () -> Unit) {
    showDialogWithView(
      applicationContext = applicationContext,
      titleResourceId = titleResourceId,
      messageResourceId = messageResourceId,
      positiveText = positiveText,
      negativeText = negativeText,
      positiveCallback = positiveCallback,
      negativeCallback = negativeCallback
    )
  }

  // Three-button variant that also adds a neutral button with its own callback.
  fun launchAlert(applicationContext: Context?, titleResourceId: Int, messageResourceId: Int, positiveText: String, negativeText: String, neutralText: String, positiveCallback: () -> Unit,
                  negativeCallback: () -> Unit, neutralCallback: () -> Unit) {
    showDialogWithView(
      applicationContext = applicationContext,
      titleResourceId = titleResourceId,
      messageResourceId = messageResourceId,
      positiveText = positiveText,
      negativeText = negativeText,
      neutralText = neutralText,
      positiveCallback = positiveCallback,
      negativeCallback = negativeCallback,
      neutralCallback = neutralCallback
    )
  }

  internal fun showDialogWithView(applicationContext: Context? = null,
                                  viewGroup: ViewGroup? = null,
                                  @LayoutRes viewResourceId: Int? = null,
                                  @StringRes titleResourceId: Int = -1,
                                  messageResourceId: Int? = null,
                                  cancellable: Boolean = true,
                                  positiveText: String? = null,
                                  negativeText: String? = null,
                                  neutralText: String? = null,
                                  function: ((view: View?) -> Unit)? = null,
                                  positiveCallback: (() -> Unit)? = null,
                                  negativeCallback: (() -> Unit)? = null,
                                  neutralCallback: (() -> Unit)? = null,
                                  cancelCallback: (() -> Unit)? = null,
                                  dismissCallback: (() -> Unit)? = null): AlertDialog? {
    // Dialogs need a live Activity window, so any other context, or an Activity already destroyed,
    // yields null and nothing is shown.
    if (applicationContext !is Activity || applicationContext.isDestroyed) return null
    val builder = AlertDialog.Builder(applicationContext)

    if (viewResourceId != null) {
      // A non-null viewGroup only lends the layout its params: the layout is not attached to it,
      // so the dialog can take the inflated view, which function receives.
      val inflatedView = LayoutInflater.from(applicationContext).inflate(viewResourceId, viewGroup, false)
      // Runs before setView, so function can find and configure child views before the dialog is
      // shown.
      function?.invoke(inflatedView)
      builder.setView(inflatedView)
    }

    // getString throws for an id that is not a string resource, so every caller here passes a real
    // title id.
    builder.setTitle(applicationContext.getString(titleResourceId))
    builder.setCancelable(cancellable)

    messageResourceId?.let {
      builder.setMessage(it)
    }

    positiveText?.let {
      // The listener dismisses before running the callback, so the callback runs while the dialog
      // is closing.
      builder.setPositiveButton(it) { dialog, which ->
        dialog.dismiss()
        positiveCallback?.invoke()
      }
    }

    // A callback without a label still gets a button, with empty text
    if (positiveCallback != null && positiveText == null) {
      builder.setPositiveButton("") { dialog, which ->
        dialog.dismiss()
        positiveCallback?.invoke()
      }
    }

    negativeText?.let {
      // The text negative button uses cancel, which also fires the cancel listener and so
      // cancelCallback; the empty-label variant below only dismisses.
      builder.setNegativeButton(it) { dialog, which ->
        dialog.cancel()
        negativeCallback?.invoke()
      }
    }

    if (negativeCallback != null && negativeText == null) {
      builder.setNegativeButton("") { dialog, which ->
        dialog.dismiss()
        negativeCallback?.invoke()
      }
    }

    neutralText?.let {
      builder.setNeutralButton(it) { dialog, which ->
        dialog.dismiss()
        neutralCallback?.invoke()
      }
    }

    // Cancel fires on Back, on an outside touch when cancellable, or on the text negative button;
    // dismiss fires for every way the dialog closes.
    builder.setOnCancelListener { cancelCallback?.invoke() }
    builder.setOnDismissListener { dismissCallback?.invoke() }
    val dialog = builder.create()
    // show is needed before buttons exist on the returned dialog, which the caller may keep in
    // order to dismiss it later.
    dialog.show()
    return dialog
  }

}
