/*
 * Exercises the photos page of the start-up guide, opened at pager index 2. It covers camera and
 * gallery uploads, the full-screen editor, the camera permission, the upload progress dialog,
 * paging and the Instagram source. Results from other apps are injected with the shadow activity's
 * `receiveResult`. After each step the grid's item count is polled with `waitUntil`, since uploads
 * and loads answer asynchronously. The helpers build a small one-colour bitmap and its JPEG bytes,
 * so the Bitmap path and the content-Uri path both get decodable image data.
 */
package com.talvanix.fiki.photos

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.GuideTestCase
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiPhoto
import com.talvanix.fiki.media.FullScreenImageActivity
import com.talvanix.fiki.router.FikiRouter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * J16, J19 and J31 (images): the photos page of the start-up guide.
 */
@RunWith(RobolectricTestRunner::class)
class PhotosViewTest : GuideTestCase() {

    /**
     * A 40 by 30 bitmap filled with one opaque colour. It is the camera's returned data and the
     * source of the JPEG.
     */
    private fun picture(): Bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }

    /**
     * Compresses that bitmap to JPEG at quality 90, for the gallery stream and for data-URI
     * uploads.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also { picture().compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    /**
     * The grid is looked up inside the `PhotosView` page of the guide's pager, not on the
     * activity.
     */
    private fun grid(guide: Activity) =
            guide.findViewById<ViewPager>(R.id.viewPager)!!.page<PhotosView>().findViewById<RecyclerView>(R.id.recyclerView)!!

    /**
     * Counts 0 while the adapter is still unset, so row-count waits never fail on a null adapter.
     */
    private fun rows(guide: Activity) = grid(guide).adapter?.itemCount ?: 0

    /** Header "Photo", then the dialog's [choice]. */
    private fun addPhoto(guide: Activity, choice: String) {
        // The header's left button is the Photo button, which opens the source-choice dialog.
        guide.button(R.id.leftButton).performClick()
        tapInDialog(choice)
    }

    @Test
    fun photosFromCameraAndGalleryAreUploadedAndManagedFullScreen() {
        signIn()
        // Both permissions are granted up front, so each choice goes straight to the camera or the
        // gallery. `cameraWaitsForItsPermission` covers the case without them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        val guide = openGuide(2).get()
        waitUntil { grid(guide).adapter != null }
        // Before any upload, the empty grid shows the no-info text.
        assertTrue(guide.findViewById<View>(R.id.noInfoTextView)!!.visible())

        // The camera answers with a Bitmap.
        addPhoto(guide, "Take a picture")
        val camera = shadowOf(guide).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera result carries the bitmap under the `data` extra, which is where an
        // image-capture result puts its thumbnail.
        shadowOf(guide).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", picture()))
        waitUntil { rows(guide) == 1 }

        // The gallery answers with a content Uri.
        addPhoto(guide, "Choose from gallery")
        val gallery = shadowOf(guide).nextStartedActivityForResult
        assertEquals(FikiRouter.PhotoGalleryRequest, gallery.requestCode)
        val picked = Uri.parse("content://media/external/images/media/7")
        // Registers the JPEG bytes under the picked Uri, so the page can open a stream on it
        // through the content resolver. The `ByteArrayInputStream` can be read only once.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(jpeg()))
        shadowOf(guide).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitUntil { rows(guide) == 2 }
        // The server now holds two media in the same order as the grid. Below, `media[1]` is the
        // photo at grid position 1.
        val media = account().userMedia!!
        assertEquals(2, media.size)

        // The second photo, full screen, becomes the profile image.
        grid(guide).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Returns the request intent and the started full-screen activity, and checks the request
        // code is the media-edit one, so the result goes back to the guide.
        val (request, image) = startedForResult<FullScreenImageActivity>(guide, FikiRouter.FikiMediaEditRequest)
        val imageView = image.findViewById<ImageView>(R.id.imageView)!!
        waitUntil { pictureIn(imageView) } // fetched from /upload/upload
        // The star and delete stand out from the header over the black screen.
        val header = (image.findViewById<View>(R.id.headerView)!!.background as ColorDrawable).color
        assertNotEquals(image.button(R.id.leftButton).currentTextColor, header)
        assertNotEquals(Color.BLACK, header)
        image.button(R.id.leftButton).performClick()
        waitUntil { image.isFinishing }
        // The star reports action code 8 in the result. After `returnResult` hands it to the
        // guide, the account's default image is the second photo.
        assertEquals(8, shadowOf(image).resultIntent.getIntExtra("Fiki Media Action Performed", 0))
        returnResult(guide, request, image)
        assertEquals(media[1].userMediaId, account().defaultImage!!.userMediaId)

        // The first is deleted after the confirmation, and the grid follows.
        grid(guide).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val (request2, image2) = startedForResult<FullScreenImageActivity>(guide, FikiRouter.FikiMediaEditRequest)
        image2.button(R.id.rightButton).performClick()
        tapInDialog("Delete")
        waitUntil { image2.isFinishing }
        // Delete reports code 9. The grid then drops to one row, and only the second photo is left
        // on the server.
        assertEquals(9, shadowOf(image2).resultIntent.getIntExtra("Fiki Media Action Performed", 0))
        returnResult(guide, request2, image2)
        waitUntil { rows(guide) == 1 }
        assertEquals(listOf(media[1].userMediaId), account().userMedia!!.map { it.userMediaId })
    }

    @Test
    fun cameraWaitsForItsPermission() {
        signIn()
        val guide = openGuide(2).get()
        // The user once refused the camera, so Android would explain before asking again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        addPhoto(guide, "Take a picture")
        // Android's permission request comes up, not the camera.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(guide).nextStartedActivityForResult.intent.action)
        assertEquals(Manifest.permission.CAMERA, shadowOf(guide).lastRequestedPermission.requestedPermissions.single())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The result 0 is `PackageManager.PERMISSION_GRANTED`. Under the `RequestCamera` request
        // code, the guide then starts the capture.
        guide.onRequestPermissionsResult(FikiRouter.RequestCamera, arrayOf<String?>(Manifest.permission.CAMERA), intArrayOf(0))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(guide).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun theUploadProgressDialogTakesTheWaitDialogsPlace() {
        signIn()
        val guide = openGuide(2).get()
        // The page's own load is over, so its answer closes no snackbar of this test's.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
        guide.launchWaitDialog(R.string.loading_online_images)
        val wait = ShadowDialog.getLatestDialog()
        // `idle` runs the queued UI work, so the snackbar exists before its action is clicked.
        guide.waitCallback() // as an upload starts: its snackbar offers to show the progress
        idle()
        guide.findViewById<View>(R.id.snackbar_action)!!.performClick()
        idle()
        // Choosing to show the progress must dismiss the wait dialog.
        assertFalse(wait.isShowing)
    }

    @Test
    fun gridLoadsTheNextPageAtItsEnd() {
        signIn()
        val data = "data:image/jpg;base64," + Base64.encodeToString(jpeg(), Base64.NO_WRAP)
        // Uploads 27 photos directly. The first page shows 25 rows, so 2 are left for the second
        // page.
        repeat(27) { await<FikiPhoto> { FikiApplication.fikiAdapter.uploadPhoto(1, null, fileData = data, callback = it) } }
        val guide = openGuide(2).get()
        waitUntil { rows(guide) == 25 }
        val announced = mutableListOf<Pair<Int, Int>>()
        // Records every insert the adapter announces from here on, to check that the next page is
        // inserted only once.
        grid(guide).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { announced += positionStart to itemCount }
        })
        // Scrolling to the last loaded row, index 24, triggers the next page: 25 rows plus 2 gives
        // 27.
        grid(guide).row(24)
        waitUntil { rows(guide) == 27 && announced.isNotEmpty() }
        // Scrolling to the end again must not announce another insert. `idle(500)` lets a late
        // request arrive, and zero-count inserts are filtered out before comparing.
        grid(guide).row(26)
        idle(500)
        // The two rows that came are announced, and no more.
        assertEquals(listOf(25 to 2), announced.filter { it.second > 0 })
    }

    @Test
    fun instagramSignsInThenShowsItsPhotos() {
        signIn()
        val guide = openGuide(2).get()
        waitUntil { grid(guide).adapter != null }
        val instagram = guide.findViewById<ViewPager>(R.id.viewPager)!!.page<PhotosView>().findViewById<Button>(R.id.instagramButton)!!
        instagram.performClick() // the adapter's mock sign-in answers after 3 s
        // Each click is followed by 3000 ms of idle time, so the delayed mock answer is delivered
        // before the next step.
        idle(3000)
        instagram.performClick() // signed in: its mock retrieval answers after 3 s
        idle(3000)
        // After sign-in and retrieval, the grid's adapter is `InstagramPhotosBinding`. It holds no
        // photos here, so the no-info text shows again.
        assertTrue(grid(guide).adapter is InstagramPhotosBinding)
        assertEquals(0, rows(guide))
        assertTrue(guide.findViewById<View>(R.id.noInfoTextView)!!.visible())
    }
}
