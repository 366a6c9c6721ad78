/*
 * Plays one video full screen. The relative path from the intent is made absolute, and if that
 * gives a URL, the VideoView gets a MediaController anchored to it and starts playing. The header
 * is set up in either case.
 */
package com.talvanix.fiki.media

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.common.BundleKeys
import kotlinx.android.synthetic.main.activity_full_screen_video.*

class FullScreenVideoActivity : FullScreenMediaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_video)
        val videoUrl = FikiApplication.fikiAdapter.fromRelativeToAbsolutePath(intent.getStringExtra(BundleKeys.UserVideoKey))
        videoUrl?.let {
            val mediaController = MediaController(this)
            mediaController.setAnchorView(videoView)
            videoView.setMediaController(mediaController)
            videoView.setVideoURI(Uri.parse(it))
            videoView.start()
        }
        updateHeaderView(headerView)
    }
}
