/*
 * Robolectric tests of the profile editor's video page. Clips, registered as a content provider,
 * gives each clip Uri a name and a type, while the shadow content resolver supplies the bytes.
 * Camera and gallery results are handed to the editor by hand, and each upload is awaited through
 * its toast. The tests cover recording and then replacing the recording by a pick, deleting from
 * the full-screen player, a camera result without data, and an upload answered without a body.
 */
package com.talvanix.fiki.video

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.VideoView
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.GuideTestCase
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.media.FullScreenVideoActivity
import com.talvanix.fiki.profile.edit.ProfileEditActivity
import com.talvanix.fiki.router.FikiRouter
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

/**
 * J17 and J31 (video): the video page of the profile editor.
 */
@RunWith(RobolectricTestRunner::class)
class FikiVideoViewTest : GuideTestCase() {

    /** The device's media store as the camera and the gallery hand a video over: its type and name by content Uri. */
    class Clips : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "video/mp4"
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }

    /** A small clip, as the camera or the gallery hands it over. */
    private fun clip(name: String): Intent {
        val uri = Uri.parse("content://fiki.test.clips/$name")
        // The bytes come from the shadow resolver, not from Clips: 4096 of them, byte i being 7·i
        // cut to eight bits, so i = 40 gives 280 − 256 = 24.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(4096) { (it * 7).toByte() }))
        return Intent().setData(uri)
    }

    /**
     * The absolute URL that the app's adapter builds from the media's relative path, which the
     * video view should be playing.
     */
    private fun url(media: FikiUserMedia) = FikiApplication.fikiAdapter.fromRelativeToAbsolutePath(media.mediaUrl)

    /** Signs in and opens the profile editor's video page, as its pencil and a swipe do. */
    private fun openVideoPage(): Pair<ProfileEditActivity, ViewPager> {
        signIn()
        // Registered under the authority the clip Uris use, so the app's name and type queries
        // reach Clips.
        Robolectric.setupContentProvider(Clips::class.java, "fiki.test.clips")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        FikiApplication.router.launchProfileEditScreen(app)
        val editor = launch<ProfileEditActivity>(nextStartedActivity()).get()
        val pager = editor.findViewById<ViewPager>(R.id.viewPager)!!
        // Index 2 is the video page; idle() then lets the pending work run before the page is
        // used.
        pager.currentItem = 2
        idle()
        return editor to pager
    }

    /** Taps the page's video button and [choice] in its dialog; the camera or gallery it starts. */
    private fun askForVideo(editor: ProfileEditActivity, choice: String): ShadowActivity.IntentForResult {
        editor.button(R.id.leftButton).performClick()
        tapInDialog(choice)
        return shadowOf(editor).nextStartedActivityForResult
    }

    @Test
    fun recordedThenPickedVideoReplacesTheOldOneAndPlaysFullScreen() {
        val (editor, pager) = openVideoPage()
        val videoView = pager.page<FikiVideoView>().findViewById<VideoView>(R.id.videoView)!!

        // Recorded: the camera is told the Uri to record to.
        val camera = askForVideo(editor, "Record a video")
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.action)
        assertEquals("videocapture.mp4", camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment)
        // This result carries the clip's content Uri as data, so the recording is read through the
        // content resolver rather than from the output file.
        shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, clip("recorded.mp4"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Your video was uploaded." }
        val recorded = account().profileMedia!!
        assertEquals(url(recorded), shadowOf(videoView).videoURIString)

        // Picked: the recorded one is deleted, the picked one uploaded and played.
        ShadowToast.reset()
        val gallery = askForVideo(editor, "Choose from gallery")
        assertEquals(FikiRouter.VideoGalleryRequest, gallery.requestCode)
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, clip("picked.mp4"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Your video was uploaded." }
        // Exactly one media with mediaId 2 remains, and its userMediaId differs from the
        // recording's, so the pick replaced the recording instead of joining it.
        val videos = account().userMedia!!.filter { it.mediaId == 2 }
        assertEquals(1, videos.size)
        assertNotEquals(recorded.userMediaId, videos[0].userMediaId)
        assertEquals(url(videos[0]), shadowOf(videoView).videoURIString)
        // The app's copy of the profile lists it once.
        assertEquals(1, FikiApplication.fikiDataStore.userProfile!!.userMedia!!.count { it.mediaId == 2 })

        // Full screen, where it is deleted.
        videoView.performClick()
        // Clicking the player starts FullScreenVideoActivity for a result under
        // FikiMediaEditRequest; startedForResult gives back the request and the built activity.
        val (request, full) = startedForResult<FullScreenVideoActivity>(editor, FikiRouter.FikiMediaEditRequest)
        assertEquals(url(videos[0]), shadowOf(full.findViewById<VideoView>(R.id.videoView)!!).videoURIString)
        // Its right button offers deletion; once Delete has finished the screen, its result is
        // passed back to the editor.
        full.button(R.id.rightButton).performClick()
        tapInDialog("Delete")
        waitUntil { full.isFinishing }
        returnResult(editor, request, full)
        // With no video left, the page shows its thumbnail view and the account holds no media
        // with mediaId 2.
        assertTrue(pager.page<FikiVideoView>().findViewById<View>(R.id.thumbnailView)!!.visible())
        assertTrue(account().userMedia!!.none { it.mediaId == 2 })
    }

    @Test
    fun aRecordingReturnedWithoutDataIsUploadedFromWhereTheCameraSavedIt() {
        val (editor, pager) = openVideoPage()
        val camera = askForVideo(editor, "Record a video")
        // The camera writes to the location it was given and hands back no data.
        File(camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).writeBytes(ByteArray(4096) { (it * 7).toByte() })
        // With no data, only the EXTRA_OUTPUT file written above can hold the recording; the toast
        // and the played URL show that this file was uploaded.
        shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Your video was uploaded." }
        assertEquals(url(account().profileMedia!!), shadowOf(pager.page<FikiVideoView>().findViewById<VideoView>(R.id.videoView)!!).videoURIString)
    }

    @Test
    fun anUploadAnsweredWithoutABodyIsReportedAsAFailure() {
        val (editor, _) = openVideoPage()
        val gallery = askForVideo(editor, "Choose from gallery")
        // behindBrokenGateway(204) has the upload answered with status 204, No Content, so it must
        // end in the no-media toast, not the success one.
        behindBrokenGateway(204) {
            shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, clip("picked.mp4"))
            waitUntil { ShadowToast.getTextOfLatestToast() == "No media was returned." }
        }
    }
}
