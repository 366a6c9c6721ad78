/*
 * Starts the audio recording screen through the router from a plain Activity and builds it from
 * the queued for-result intent. It then clicks the first child of the screen's content view and
 * checks the result the screen finishes with.
 */
package com.talvanix.fiki.audio

import android.app.Activity
import android.widget.Button
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.router.FikiRouter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J33: the audio recording screen, started for a result as the router starts it, records into a
 * file and hands its Uri back.
 */
@RunWith(RobolectricTestRunner::class)
class AudioRecordingActivityTest {

    @Test
    fun recordsAndReturnsTheFileUri() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        FikiApplication.router.launchAudioRecordingActivity(caller)
        val request = shadowOf(caller).nextStartedActivityForResult
        // The router has to use startActivityForResult with FikiRouter.AudioRecordRequest, or
        // there is no result to check.
        assertEquals(FikiRouter.AudioRecordRequest, request.requestCode)

        val recording = Robolectric.buildActivity(AudioRecordingActivity::class.java, request.intent).setup().get()
        (recording.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as Button).performClick()

        assertTrue(recording.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(recording).resultCode)
        val uri = shadowOf(recording).resultIntent.data!!
        assertEquals("file", uri.scheme)
        // Only the scheme and the cacheDir prefix are checked, so any file name inside the cache
        // passes.
        assertTrue(uri.path!!.startsWith(recording.cacheDir.path))
    }
}
