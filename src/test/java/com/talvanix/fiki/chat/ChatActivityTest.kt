/*
 * Tests ChatActivity as opened from the Dashboard's Messages tab. Users are registered, signed in
 * and sent messages through SignedInTestCase helpers such as register, signIn, send, asUser and
 * idOf. chatOf reads a conversation back from the server, so assertions can compare the rows on
 * screen with what was stored for either side. After the attachment dialogs are answered by
 * button, camera and recorder answers are injected with receiveResult on the chat's shadow.
 * RecordedVideoProvider gives a content Uri the video type, and the shadow resolver serves that
 * Uri's bytes.
 */
package com.talvanix.fiki.chat

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiMessage
import com.talvanix.fiki.dashboard.DashboardPagerType
import com.talvanix.fiki.dashboard.SignedInTestCase
import com.talvanix.fiki.dashboard.messages.MessagesView
import com.talvanix.fiki.media.FullScreenImageActivity
import com.talvanix.fiki.media.FullScreenVideoActivity
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration

/** The recorder's side of a recorded video: the type of its content Uri (the bytes are registered with the resolver). */
class RecordedVideoProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * getType is the only answer this provider gives. query returns null and every write throws,
     * so the resolver serves the clip's type from here and its bytes from the shadow stream.
     */
    override fun getType(uri: Uri) = "video/mp4"
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = throw UnsupportedOperationException()
}

/**
 * J24: the chat as a conversation row of the Dashboard opens it.
 */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest : SignedInTestCase() {

    /**
     * Runs the tasks that are already due without moving the clock; timed work needs idleFor
     * instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun chatOf(token: String, personId: Long) = asUser(token) {
        // Reads the conversation as the server stores it for the token's user and personId, inside
        // asUser(token). body()!! fails the test on an error answer.
        await<JsonElement> { FikiApplication.fikiAdapter.getChatDiscussion(idOf(token), personId, 0, 100, it) }.body()!!.asJsonArray
    }

    /**
     * An empty chat has no last message, and index -1 throws.
     */
    private fun last(chat: JsonArray) = chat[chat.size() - 1].asJsonObject

    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        idle()
        // The idle is needed before the lookup; without it the holder for position is not yet laid
        // out and the !! fails.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun waitForRows(list: RecyclerView, count: Int) = try {
        // waitUntil times out with IllegalStateException. That becomes an AssertionError naming
        // the count at that moment, such as "26 rows, not 27".
        waitUntil { list.adapter?.itemCount == count }
    } catch (e: IllegalStateException) {
        throw AssertionError("${list.adapter?.itemCount} rows, not $count")
    }

    /** Taps the dialog's button, as the user answers the chat's attachment questions. */
    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // The idle lets the next dialog, or the started screen, follow the tap before the next
        // answer is given.
        idle()
    }

    /** Opens the Dashboard's Messages tab and taps the conversation. */
    private fun openChat(): ChatActivity {
        FikiApplication.router.launchDashboardActivity(app, DashboardPagerType.Messages.value)
        val dashboard = start<Activity>(nextStartedActivity())
        val pager = dashboard.findViewById<ViewPager>(R.id.viewPager)!!
        // The Messages list is found by its view type among the pager's children. Waiting for its
        // one row means the conversation has loaded.
        val list = (0 until pager.childCount).map { pager.getChildAt(it) }.filterIsInstance<MessagesView>().first()
                .findViewById<RecyclerView>(R.id.recyclerView)!!
        waitForRows(list, 1)
        row(list, 0).performClick()
        // Tapping the row starts the chat, which start then builds from that intent.
        return start(nextStartedActivity())
    }

    @Test
    fun chatPagesPollsSendsTextPhotoAndVideoAndArchives() {
        val ada = register("Ada")
        val bob = register("Bob")
        signIn(ada)
        val adaId = FikiApplication.fikiDataStore.userId!!
        val bobId = idOf(bob)
        // 26 messages are one more than the first page of 25, so the list shows 26 rows only once
        // the next page has loaded as well.
        repeat(26) { send(bob, adaId, "Bob says $it") }

        val chat = openChat()
        assertEquals("Bob Test", chat.findViewById<TextView>(R.id.userNameTextView)!!.text.toString())
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)!!
        // The newest messages sit at the bottom; the page after the first 25 follows.
        waitForRows(list, 26)
        // repeat counts from 0, so the newest message, at row 25, is the one numbered 25.
        assertEquals("Bob says 25", row(list, 25).findViewById<TextView>(R.id.messageTextView)!!.text.toString())

        send(bob, adaId, "Are you there?")
        // Moving the clock forward 3 s lets the chat's timed fetch pick up the message that was
        // sent outside the app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitForRows(list, 27)
        assertEquals("Are you there?", row(list, 26).findViewById<TextView>(R.id.messageTextView)!!.text.toString())

        val field = chat.findViewById<TextView>(R.id.textMessageEditText)!!
        chat.findViewById<Button>(R.id.sendButton)!!.performClick()
        // With the field empty, the send only shows this toast and adds no row; the count of 28
        // below confirms this.
        assertEquals(app.getString(R.string.text_message_required), ShadowToast.getTextOfLatestToast())
        field.text = "Yes, Bob"
        chat.findViewById<Button>(R.id.sendButton)!!.performClick()
        waitForRows(list, 28)
        // Sending also clears the field.
        assertEquals("", field.text.toString())
        assertEquals("Yes, Bob", row(list, 27).findViewById<TextView>(R.id.messageTextView)!!.text.toString())
        assertEquals("Yes, Bob", last(chatOf(bob, adaId))["message"].asString)

        // A photo from the camera: uploaded, then sent and shown; a tap shows it full screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        chat.findViewById<Button>(R.id.attachmentButton)!!.performClick()
        answer(AlertDialog.BUTTON_POSITIVE)
        // With CAMERA granted, answering positive to both dialogs leads to image capture. The
        // first answer picks the photo, just as a negative answer picks the video below.
        answer(AlertDialog.BUTTON_POSITIVE)
        val camera = nextStartedActivity()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera answers with a bitmap in the "data" extra, the thumbnail form of an image
        // capture result, here 8 by 8 pixels.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        waitForRows(list, 29)
        val photo = last(chatOf(bob, adaId))
        // Type 2 marks an image message: sendAttachment builds it as media 1 plus one.
        assertEquals(2, photo["type"].asInt)
        row(list, 28).findViewById<ImageView>(R.id.myAttachedImageView)!!.performClick()
        val fullImage = nextStartedActivity()
        assertEquals(FullScreenImageActivity::class.java.name, fullImage.component!!.className)
        // The extra joins the stored name and its extension with a dot; for example, a name x with
        // extension jpg gives x.jpg.
        assertEquals(photo["message"].asString + "." + photo["fileExtension"].asString, fullImage.getStringExtra("Image Selected"))

        // A video: the camera permission is asked for first; once allowed, the recorder starts.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // CAMERA is denied now, so the video path asks for the permission instead of starting the
        // recorder.
        chat.findViewById<Button>(R.id.attachmentButton)!!.performClick()
        answer(AlertDialog.BUTTON_NEGATIVE)
        answer(AlertDialog.BUTTON_POSITIVE)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The shadow is granted first, then the result handler is called by hand, because
        // Robolectric delivers no permission result on its own.
        chat.onRequestPermissionsResult(shadowOf(chat).lastRequestedPermission.requestCode,
                arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val recorder = nextStartedActivity()
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.action)
        // The recorder is told to write to videocapture.mp4 in external storage.
        assertEquals(Environment.getExternalStorageDirectory().path + "/videocapture.mp4", recorder.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path)
        val clip = Uri.parse("content://com.talvanix.fiki.test.video/clip")
        // The provider is registered under the Uri's authority so the resolver can answer the
        // clip's type; the 2048 bytes are the clip's content.
        Robolectric.setupContentProvider(RecordedVideoProvider::class.java, clip.authority)
        shadowOf(app.contentResolver).registerInputStream(clip, ByteArrayInputStream(ByteArray(2048) { it.toByte() }))
        shadowOf(chat).receiveResult(recorder, Activity.RESULT_OK, Intent().setData(clip))
        waitForRows(list, 30)
        val video = last(chatOf(bob, adaId))
        // Type 3 marks a video message, which is media 2 plus one.
        assertEquals(3, video["type"].asInt)
        row(list, 29).findViewById<VideoView>(R.id.myAttachedVideoView)!!.performClick()
        val fullVideo = nextStartedActivity()
        assertEquals(FullScreenVideoActivity::class.java.name, fullVideo.component!!.className)
        assertEquals(video["message"].asString + "." + video["fileExtension"].asString, fullVideo.getStringExtra("Video Selected"))

        // A recorder that saves where it was told and hands back no data: that file is sent.
        chat.findViewById<Button>(R.id.attachmentButton)!!.performClick()
        answer(AlertDialog.BUTTON_NEGATIVE)
        // CAMERA is still granted, so the same answers start the recorder at once.
        answer(AlertDialog.BUTTON_POSITIVE)
        val saving = nextStartedActivity()
        // The file at EXTRA_OUTPUT is written before the result comes back with no data.
        File(saving.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).writeBytes(ByteArray(2048) { it.toByte() })
        shadowOf(chat).receiveResult(saving, Activity.RESULT_OK, null)
        waitForRows(list, 31)
        // 31 rows in total, and the saved file went out as a third video-type message.
        assertEquals(3, last(chatOf(bob, adaId))["type"].asInt)

        // Swiping the first row archives it only for the signed-in user. That user's view drops to
        // 30 messages, while the sender's stays at 31.
        swipe(list, 0)
        waitUntil { chatOf(ada, bobId).size() == 30 }
        assertEquals(30, list.adapter!!.itemCount)
        assertEquals(31, chatOf(bob, adaId).size())
    }

    @Test
    fun aTextSentWhileAPhotoUploadsIsAnnouncedToTheListOnce() {
        val ada = register("Ada")
        val bob = register("Bob")
        signIn(ada)
        send(bob, FikiApplication.fikiDataStore.userId!!, "Hello Ada")
        val chat = openChat()
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)!!
        waitForRows(list, 1)
        idle()
        // The rows the list has been told of.
        var announced = list.adapter!!.itemCount
        // onChanged resets the tally to the real count, and each insert adds its own count. An
        // insert announced twice would therefore leave the tally above itemCount.
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { announced = list.adapter!!.itemCount }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { announced += itemCount }
        })

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        chat.findViewById<Button>(R.id.attachmentButton)!!.performClick()
        answer(AlertDialog.BUTTON_POSITIVE)
        answer(AlertDialog.BUTTON_POSITIVE)
        // The photo result is handed over and the text is sent right after, while the upload may
        // still be running.
        shadowOf(chat).receiveResult(nextStartedActivity(), Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        chat.findViewById<TextView>(R.id.textMessageEditText)!!.text = "One moment"
        chat.findViewById<Button>(R.id.sendButton)!!.performClick()
        waitForRows(list, 3)
        idle()
        // One received message, one photo and one text make three rows, each announced once.
        assertEquals(3, announced)
    }

    /** Uploads an image (media 1) or a video (media 2) as [token] and sends it to [to] as a chat message. */
    private fun sendAttachment(token: String, to: Long, media: Int) = asUser(token) {
        // Media 1 uploads a jpg and becomes message type 2; media 2 uploads an mp4 and becomes
        // type 3.
        val extension = if (media == 1) "jpg" else "mp4"
        val part = MultipartBody.Part.createFormData("file", "clip.$extension", RequestBody.create(MediaType.parse("application/octet-stream"), byteArrayOf(1, 2, 3)))
        // The upload's JSON answer names the stored file, which becomes the message body.
        val name = await<JsonElement> { FikiApplication.fikiAdapter.uploadMedia(media, 1, null, extension, part, it) }.body()!!.asJsonObject["file"].asString
        val from = idOf(token)
        await<FikiMessage> { FikiApplication.fikiAdapter.addMessage(from, from, to, name, media + 1, callback = it) }
    }

    @Test
    fun aRowReusedForTheOtherSendersAttachmentShowsIt() {
        val ada = register("Ada")
        val bob = register("Bob")
        signIn(ada)
        val adaId = FikiApplication.fikiDataStore.userId!!
        val bobId = idOf(bob)
        sendAttachment(bob, adaId, 1)
        sendAttachment(ada, bobId, 1)
        sendAttachment(bob, adaId, 2)
        // Four rows with alternating senders: the other user's image at 0, the signed-in user's
        // image at 1, then the same pattern for videos at 2 and 3.
        sendAttachment(ada, bobId, 2)

        val list = openChat().findViewById<RecyclerView>(R.id.recyclerView)!!
        waitForRows(list, 4)
        // Bob's image and video rows, bound again for Ada's, as the list does when it reuses a row.
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each of the other user's rows is bound to the next position, which holds the signed-in
        // user's attachment, and that attachment's view must then be visible.
        mapOf(0 to R.id.myAttachedImageView, 2 to R.id.myAttachedVideoView).forEach { (bobs, adasView) ->
            row(list, bobs)
            val holder = list.findViewHolderForAdapterPosition(bobs)!!
            adapter.bindViewHolder(holder, bobs + 1)
            assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(adasView)!!.visibility)
            // Binding the holder back to its own position leaves the list as it was before the
            // next pair is checked.
            adapter.bindViewHolder(holder, bobs)
        }
    }
}
