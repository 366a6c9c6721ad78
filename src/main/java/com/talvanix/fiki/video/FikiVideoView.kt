/*
 * Shows one page's video: either a thumbnail or the video playing in place. It is driven by a
 * VideoViewPresenter passed to bind. bind gives that presenter callbacks for becoming visible,
 * being hidden and receiving a new upload, then at once shows the presenter's current media. Every
 * path that shows media goes through onReceivedVideo, which switches the two child views on the
 * activity's UI thread. The constructors must inflate the layout and find both child views before
 * any callback runs.
 */
package com.talvanix.fiki.video

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView

import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.common.FikiPageAdapterExtension
import com.talvanix.fiki.common.FikiViewFlyweight
import com.talvanix.fiki.common.FikiViewPresentationMarker

class FikiVideoView:ConstraintLayout,
        FikiPageAdapterExtension,
        FikiViewFlyweight {

    override var presenter:FikiViewPresentationMarker? = null
    override var size:Point? = null
    override var callback:((Any, Any) -> Unit)? = null
    internal lateinit var viewPresenter:VideoViewPresenter
    internal lateinit var thumbnailView:ImageView
    internal lateinit var videoView:VideoView


    override fun bind(fikiViewPresenter:FikiViewPresentationMarker?,
                      size:Point?,
                      initialValue:Any?,
                      callback:((Any, Any) -> Unit)?) {

        // The interface's own bind runs first, before this view takes over the presenter's
        // callbacks.
        super<FikiPageAdapterExtension>.bind(fikiViewPresenter, size, initialValue, callback)
        // viewPresenter is only set here, so bind must receive a VideoViewPresenter in this call
        // or an earlier one before the read on the last line of bind.
        if(fikiViewPresenter is VideoViewPresenter) {
            this.viewPresenter = fikiViewPresenter

            // When the page is shown again, the stored media is replayed if it has a URL;
            // otherwise the view drops back to the thumbnail and taps do nothing.
            fikiViewPresenter.onVisibleCallback = {
                if(viewPresenter.videoUri?.mediaUrl != null) {
                    onReceivedVideo(viewPresenter.videoUri)
                } else {
                    thumbnailView.visibility = View.VISIBLE
                    videoView.visibility = View.INVISIBLE
                    videoView.setOnClickListener(null)
                }
            }
            // Leaving the page stops playback and clears the source and click handler, so showing
            // the page later starts from the thumbnail state.
            fikiViewPresenter.onHiddenCallback = {
                videoView.stopPlayback()
                videoView.setOnClickListener(null)
                videoView.setVideoURI(null)
                thumbnailView.visibility = View.VISIBLE
                videoView.visibility = View.INVISIBLE
            }
            // A finished upload first clears the wait dialog, then plays the new media.
            fikiViewPresenter.onReceivedVideoCallback = {
                hideWaitDialog(context)
                onReceivedVideo(it)
            }
        }

        // Shows whatever media the presenter already holds, so a rebound page does not wait for
        // its next visibility change.
        onReceivedVideo(viewPresenter.videoUri)
    }

    private fun onReceivedVideo(fikiUserMedia:FikiUserMedia?) {
        // Only media with a non-null URL plays; null media or a null URL falls through to the
        // thumbnail state below.
        fikiUserMedia?.mediaUrl?.let { mediaUrl ->
            (context as Activity).runOnUiThread {
                videoView.visibility = View.VISIBLE
                MediaController(context).apply { setAnchorView(videoView) }
                videoView.setMediaController(null)
                // The stored URL is relative; the adapter turns it into an absolute path before it
                // is parsed.
                videoView.setVideoURI(Uri.parse(FikiApplication.fikiAdapter.fromRelativeToAbsolutePath(mediaUrl)))
                videoView.start()

                thumbnailView.visibility = View.GONE
                // Tapping the playing video hands the same media to the presenter's selection
                // callback.
                videoView.setOnClickListener {
                    viewPresenter.onSelectionCallback?.invoke(fikiUserMedia)
                }
            }
            // Skips the thumbnail fallback below; the UI block above has been run or queued on the
            // UI thread.
            return
        }
        thumbnailView.visibility = View.VISIBLE
        videoView.visibility = View.INVISIBLE
    }



    /**
     * All three constructors inflate the same layout and fill the lateinit child views that the
     * callbacks rely on.
     */
    constructor(context:Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_video, this)
        thumbnailView = findViewById(R.id.thumbnailView)
        videoView = findViewById(R.id.videoView)
    }

    constructor(context:Context, attrs:AttributeSet?):super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_video, this)
        thumbnailView = findViewById(R.id.thumbnailView)
        videoView = findViewById(R.id.videoView)
    }

    constructor(context:Context, attrs:AttributeSet?, defStyleAttr:Int):super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_video, this)
        thumbnailView = findViewById(R.id.thumbnailView)
        videoView = findViewById(R.id.videoView)
    }
}
