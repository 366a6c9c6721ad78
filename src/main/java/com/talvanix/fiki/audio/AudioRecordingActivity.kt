package com.talvanix.fiki.audio

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button

import com.talvanix.fiki.R

import java.io.File

/**
 * Records audio from the microphone into a file until the user taps stop, then returns the file's
 * Uri with RESULT_OK.
 */
class AudioRecordingActivity : AppCompatActivity() {

    private var recorder: MediaRecorder? = null

    private lateinit var file: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val stopButton = Button(this)
        stopButton.setText(R.string.stop_recording)
        stopButton.setOnClickListener { stopRecording() }
        setContentView(stopButton)

        file = File(cacheDir, "audio_${System.currentTimeMillis()}.3gp")
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
    }

    private fun stopRecording() {
        recorder?.stop()
        recorder?.release()
        recorder = null
        setResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        finish()
    }

    override fun onDestroy() {
        recorder?.release()
        recorder = null
        super.onDestroy()
    }
}
