/*
 * Base activity that wraps its context for the Calligraphy font library, records the launching
 * intent's action and data, and manages upload feedback. It keeps one alert dialog slot and one
 * snackbar. waitCallback shows a snackbar whose action opens a progress dialog. progressCallback
 * pushes percentages into the NumberProgressBar taken from that dialog. unbindAlert dismisses and
 * clears all of these on the UI thread, and it runs on onStop and before any error is shown.
 */
package com.talvanix.fiki.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.common.internet.ITrafficSpeedListener
import com.talvanix.fiki.common.internet.TrafficSpeedMeasurer
import com.daimajia.numberprogressbar.NumberProgressBar

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

open class BaseActivity : AppCompatActivity() {

    /**
     * Data URI of the intent that started the activity, read once in onCreate; null when the
     * intent carried none.
     */
    protected var appLinkData: Uri? = null

    private var appLinkAction: String? = null
    private var snackbar: Snackbar? = null

    private var numberProgressBar: NumberProgressBar? = null
    private var trafficSpeedListener: ITrafficSpeedListener? = null
    private var trafficSpeedMeasurer: TrafficSpeedMeasurer? = null
    internal var messageAlertTextView: TextView? = null
    /**
     * Slot shared by the wait and progress dialogs; unbindAlert dismisses it and sets it to null.
     */
    var alertDialog: AlertDialog? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        retrieveDetailsFromIntent()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * Copies the action and data only when an intent is present, so both fields stay null
     * otherwise.
     */
    private fun retrieveDetailsFromIntent() {
        if (intent != null)
        {
            appLinkAction = intent.action
            appLinkData = intent.data
            if (Intent.ACTION_VIEW == appLinkAction) {
                val uri = appLinkData
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        data?.run {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    fun hideKeyboard() {
        val view = currentFocus
        view?.let {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * unbindAlert is called before super.onStop; runOnUiThread runs its block at once when already
     * on the UI thread.
     */
    public override fun onStop() {
        unbindAlert()
        super.onStop()
    }

    /**
     * The open snackbar and dialog are dismissed before the message is passed on, so the error
     * does not sit under a wait dialog.
     */
    fun showError(message: String) {
        unbindAlert()

        FikiApplication.showError(this, message)
    }

    fun showErrorWithResourceId(stringResourceId: Int) {
        unbindAlert()

        FikiApplication.showError(this, getString(stringResourceId))
    }

    /**
     * Callable from any thread, since the dismiss and replace are routed through runOnUiThread.
     */
    fun launchWaitDialog(stringResourceId: Int) {
        runOnUiThread {
            alertDialog?.dismiss()
            alertDialog = FikiApplication.router.launchWaitDialog(this, null, stringResourceId)
        }
    }

    /**
     * Clearing numberProgressBar makes later updateProgress calls do nothing instead of writing to
     * a dismissed dialog's view.
     */
    fun unbindAlert() {
        runOnUiThread {
            snackbar?.dismiss()
            snackbar = null

            alertDialog?.dismiss()
            alertDialog = null

            numberProgressBar = null
        }
    }

    /**
     * The listener is removed before measuring stops and the measurer is dropped.
     */
    private fun unbindProgressAlert() {
        trafficSpeedListener?.let { trafficSpeedMeasurer?.removeListener(it) }
        trafficSpeedMeasurer?.stopMeasuring()
        trafficSpeedMeasurer = null
    }

    /**
     * Each read returns a new lambda that shows the upload snackbar when invoked.
     */
    val waitCallback: () -> Unit
        get() = { showSnackbar() }

    /**
     * Needs a view with id rootLayout; without one nothing is shown and the snackbar field is left
     * unchanged.
     */
    private fun showSnackbar() {
        findViewById<View>(R.id.rootLayout)?.run {
            snackbar = Snackbar.make(this, getString(R.string.upload_has_started), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.show)) { showProgressDialog() }

            snackbar?.show()
        }
    }

    protected fun onMonitorUploadProgress() {
        showProgressDialog()
    }

    private fun showProgressDialog() {
        // The view passed in must be a ConstraintLayout holding the NumberProgressBar at index 0;
        // any other shape makes the casts throw.
        val configureProgressLayout: (View?) -> Unit = {
            it as ConstraintLayout
            numberProgressBar = it.getChildAt(0) as NumberProgressBar?
        }

        runOnUiThread {
            // As in launchWaitDialog, the earlier dialog is dismissed before its reference is replaced.
            alertDialog?.dismiss()
            // The cancel callback cancels whichever dialog alertDialog holds when the button is
            // pressed.
            alertDialog = FikiApplication.router
                    .showDialogWithView(this, null,
                            R.layout.dialog_upload,
                            R.string.uploading_data_please_wait,
                            null,
                            false,
                            applicationContext?.getString(R.string.cancel),
                            function = configureProgressLayout,
                            cancelCallback = { alertDialog?.cancel() })
        }
    }

    /**
     * Starts traffic measuring with a listener that writes the current upstream speed into the
     * text view at child index 1 of the dialog's LinearLayout.
     */
    private fun createProgressAlert() {
        trafficSpeedMeasurer = TrafficSpeedMeasurer(FikiApplication.logAdapter, TrafficSpeedMeasurer.TrafficType.ALL, 100)
        trafficSpeedListener = object : ITrafficSpeedListener {
            override fun onTrafficSpeedMeasured(upStream: Double, downStream: Double) {
                // Measurements are moved onto the UI thread before they touch the text view; only
                // the upstream value is shown.
                runOnUiThread {
                    val backLog = "Current Up Stream Speed: " + trafficSpeedMeasurer?.parseSpeed(upStream, true)

                    messageAlertTextView?.text = backLog
                }
            }
        }

        trafficSpeedListener?.let { trafficSpeedMeasurer?.registerListener(it) }
        trafficSpeedMeasurer?.startMeasuring()

        val configureProgressLinearLayout: (View?) -> Unit = {
            it as LinearLayout
            messageAlertTextView = it.getChildAt(1) as TextView?
        }

        runOnUiThread {
            alertDialog = FikiApplication.router
                    .showDialogWithView(this, null,
                            R.layout.alert_dialog_status,
                            R.string.uploading_data_please_wait,
                            null,
                            false,
                            applicationContext?.getString(R.string.cancel),
                            function = configureProgressLinearLayout,
                            cancelCallback = { alertDialog?.cancel() })
        }
    }

    val progressCallback: (Int) -> Unit
        get() = { progress -> updateProgress(progress) }

    /**
     * Logs every value, then sets it on the UI thread; nothing is shown until showProgressDialog
     * has captured the bar, or after unbindAlert.
     */
    private fun updateProgress(progress: Int) {
        FikiApplication.logAdapter.i("progress=[$progress]")
        runOnUiThread {
            numberProgressBar?.run {
                setProgress(progress)
            }
        }
    }
}
