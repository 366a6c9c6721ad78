/*
 * Shows one conversation between two users as a list anchored to the bottom, sends text and photo
 * or video attachments, and archives a message when its row is swiped, with ChatPresenter doing
 * the fetching, sending and archiving. onCreate builds the presenter from the intent extras, wires
 * the input row and the list, then loads the first batch. The list's adapter is given the
 * presenter's list. While the activity is started, a handler polls for newer messages every three
 * seconds. Each successful poll, send or finished attachment ends in retrieveMoreMessagesCallback,
 * which announces only the rows beyond announcedSize, and swipes lower that counter so it keeps
 * matching what the adapter has been told.
 */
package com.talvanix.fiki.chat

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiMessage
import com.talvanix.fiki.common.BundleKeys
import com.talvanix.fiki.common.ui.FikiRemovableBinding
import com.talvanix.fiki.common.ui.SwipeToDeleteCallback
import com.talvanix.fiki.profile.ProfileActivity

class ChatActivity : ProfileActivity() {

    /**
     Presenter for retrieving, sending and archiving messages.
     */
    lateinit var presenter : ChatPresenter

    /**
     Runs events every three seconds.
     */
    private val handler = Handler()

    /**
     True while the attachment being taken is a video, so a camera permission granted on the way
     starts the recorder rather than the photo capture.
     */
    private var isVideoRequested = false

    /**
     Rows the list's adapter has been told of, so a request that ends after another one announces
     only the rows that are still new.
     */
    private var announcedSize = 0

    /**
     Runs events every three seconds.
     */
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            retrieveMoreMessages()
            startTimedEvent()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // A missing id key reads as 0, since that is Bundle.getLong's default.
        val myUserId = intent.extras.getLong(BundleKeys.UserIdProvidedKey)
        val theirUserId = intent.extras.getLong(BundleKeys.RecipientIdProvidedKey)
        val name = intent.extras.getString(BundleKeys.PersonUserNameProvidedKey)
        val mySrc = intent.extras.getString(BundleKeys.MyImageSrcProvidedKey)
        val theirSrc = intent.extras.getString(BundleKeys.TheirImageSrcProvidedKey)

        val userName = findViewById<TextView>(R.id.userNameTextView)
        userName.text = name

        // The presenter has to exist before setUpRecyclerView, because the binding reads
        // presenter.userId and presenter.list there.
        presenter = ChatPresenter(
            myUserId,
            theirUserId,
            FikiApplication.chatModelInteractor,
            FikiApplication.videoModelInteractor,
            FikiApplication.photosModelInteractor)

        setUpTextMessageEditText()

        setUpRecyclerView(mySrc, theirSrc, name)

        // On the first load every row is new, so announcedSize is set to the whole size and the
        // list is redrawn in full rather than by ranges; a failure shows its message only when it
        // has one.
        presenter.retrieveMessages(
            {
                presenter.list?.let {
                    // The callback may arrive off the main thread, so the refresh runs on the UI
                    // thread, in the same turn that filled the list when it arrives there. Nothing
                    // is refreshed while the list is null.
                    runOnUiThread {
                        announcedSize = it.size
                        findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                    }
                }
            },
            { error ->
                error?.message?.let { showError(it) }
            })
    }

    override fun onStart() {
        super.onStart()
        // The first poll comes 3000 ms after the start, not at once.
        startTimedEvent()
    }

    override fun onStop() {
        super.onStop()
        // Removing the queued run breaks the self-reposting chain; without it polling would go on
        // while the activity is stopped.
        stopTimedEvent()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A finished attachment hides the alert and announces the new rows; a failure shows its
        // message only when it has one.
        presenter.onActivityResult(
            this,
            requestCode,
            resultCode,
            data,
            waitCallback,
            progressCallback,
            {
                unbindAlert()
                retrieveMoreMessagesCallback()
            },
            { error ->
                error?.message?.let { showError(it) }
            })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is checked, and a denial or an empty result does nothing at
        // all, not even the call to super.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                // Code 5 serves both capture kinds, so isVideoRequested, set by onPhotoRequest or
                // onVideoSelected, picks which launcher runs after the grant.
                5 -> if (isVideoRequested) FikiApplication.router.launchVideoIntent(this, presenter.videoUri) else launchPhotoIntent()
                0, 1, 6 -> launchPhotoIntent()
                2, 3 -> launchPhotoGalleryIntent()
                // Code 4 is consumed without any action.
                4 -> {}
                else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    private fun stopTimedEvent() = handler.removeCallbacks(runnable)

    /**
     * Each call queues one run; the runnable calls this again after every run, so the chain lasts
     * until stopTimedEvent removes it.
     */
    private fun startTimedEvent() = handler.postDelayed(runnable, 3000)

    private fun setUpTextMessageEditText() {
        // The Go action or the release of a hardware Enter key (IME_NULL with ACTION_UP) sends, so
        // the key-down half of a press doesn't send a second time; returning true consumes every
        // action, including those that send nothing.
        findViewById<TextInputEditText>(R.id.textMessageEditText).setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO
                || (actionId == EditorInfo.IME_NULL
                        && event != null
                        && event.action == KeyEvent.ACTION_UP)) {
                addMessageIfAllowed()
            }
            true
        }

        findViewById<Button>(R.id.sendButton).setOnClickListener { addMessageIfAllowed() }

        findViewById<ImageButton>(R.id.clearButton).setOnClickListener {
            findViewById<TextInputEditText>(R.id.textMessageEditText).setText(null)
        }

        findViewById<Button>(R.id.attachmentButton).setOnClickListener { onAttachmentRequested() }

        FikiApplication.fontUtility.setFontAwesome(findViewById(R.id.sendButton), this)
        FikiApplication.fontUtility.setFontAwesome(findViewById(R.id.attachmentButton), this)
    }

    /**
     Display a selection for photo or video.
     */
    private fun onAttachmentRequested()
        = FikiApplication.router.launchAlert(
            this,
            R.string.select_attachment_title,
            R.string.select_attachment_message,
            getString(R.string.photo),
            getString(R.string.video),
            {
                onPhotoRequest()
            },
            {
                onVideoSelected()
            })

    /**
     Prompt for taking a photo or choosing from library.
     */
    private fun onPhotoRequest() {
        // The first alert's choice is released before the second alert opens.
        unbindAlert()
        // Cleared so that a later camera grant under code 5 launches photo capture.
        isVideoRequested = false
        FikiApplication.router.launchAlert(
            this,
            R.string.select_image_title,
            R.string.select_image_message,
            getString(R.string.take_picture),
            getString(R.string.choose_from_gallery),
            getString(R.string.cancel),
            {
                onTakePhoto()
            },
            {
                onChooseFromLibrary()
            },
            {
            })
    }

    /**
     Requests a video using the presenter's video URI.
     */
    private fun onVideoSelected() {
        unbindAlert()
        // Set before the request so that a grant arriving afterwards starts the video recorder.
        isVideoRequested = true
        onVideoRequest(presenter.videoUri)
    }

    /**
     Sends a text message.
     */
    private fun addMessageIfAllowed() {
        // An empty field shows an error instead of sending.
        if (findViewById<TextInputEditText>(R.id.textMessageEditText).text!= null
            && findViewById<TextInputEditText>(R.id.textMessageEditText).text!!.length > 0) {
            // The text is copied to a String first, because clearing the field empties the same
            // Editable.
            val text = findViewById<TextInputEditText>(R.id.textMessageEditText).text!!.toString()
            runOnUiThread {
                findViewById<TextInputEditText>(R.id.textMessageEditText).setText(null)
            }
            // On success the new rows are announced through retrieveMoreMessagesCallback rather
            // than by reloading the whole list.
            presenter.addMessage(
                text,
                successCallback = {
                    retrieveMoreMessagesCallback()
                },
                failureCallback = {
                    it?.message?.let { showError(it) }
                })
        }
        else {
            showError(getString(R.string.text_message_required))
        }
    }

    private fun setUpRecyclerView(myImageSrc: String?, theirImageSrc: String?, personName: String) {
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Filling from the end keeps the newest messages at the bottom, beside the input row.
        linearLayoutManager.stackFromEnd = true

        val recyclerView =  findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = linearLayoutManager

        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).setItemViewCacheSize(20)
        findViewById<RecyclerView>(R.id.recyclerView).isDrawingCacheEnabled = true
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false

        object : SwipeToDeleteCallback(applicationContext) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The archive request goes out with the row's position before the row is removed
                // locally, then announcedSize drops by one to match; for example, 10 announced
                // becomes 9, so a list of 12 later announces 3 rows inserted at 9.
                val adapter = findViewById<RecyclerView>(R.id.recyclerView)?.adapter as FikiRemovableBinding<*>
                val position = viewHolder.adapterPosition
                archiveMessage(position)
                adapter.removeAt(findViewById<RecyclerView>(R.id.recyclerView), position)
                announcedSize--
            }
        }.let {
            ItemTouchHelper(it).attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerView))
        }

        presenter.userId.let {
            // The binding gets the list the presenter holds at this point. Its first callback
            // hides the alert and polls at once, the two-argument callback does nothing, and the
            // last two open an image or a video URL full screen.
            ChatBinding(
                this,
                it,
                personName,
                myImageSrc,
                theirImageSrc,
                presenter.list,
                {
                    unbindAlert()
                    retrieveMoreMessages()
                },
                { _ , _ ->
                },
                { url ->
                    FikiApplication.router.showImageInFullScreen(this, url)
                },
                { url ->
                    FikiApplication.router.showVideoInFullScreen(this, url)
                }).let {
                findViewById<RecyclerView>(R.id.recyclerView).adapter = it
            }
        }
    }
    private fun archiveMessage(position: Int) {
        // Success needs no action because the row is already gone; on failure only a non-empty
        // message is shown, and the row is not put back.
        presenter.archiveMessageAtIndex(
            position,
            {

            },
            {
                it?.message?.takeIf { it.isNotEmpty() }?.let {
                    showError(message = it)
                }
            })
    }
    private fun onMessageSelected(message: FikiMessage) = FikiApplication.router.showAttachmentInFullScreen(this@ChatActivity, message)
    private fun retrieveMoreMessages() {
        // A failed poll with a null or empty message stays silent, which keeps the three-second
        // loop from raising empty errors.
        presenter.retrieveMoreMessages({
            retrieveMoreMessagesCallback()
        },
        {
            it?.message?.takeIf { it.isNotEmpty() }?.let {
                showError(message = it)
            }
        })
    }

    /**
     * Run on the UI thread, in the same turn that grew the list when the callback arrives there, so
     * no layout meets rows not yet announced. It announces the rows past those already announced,
     * then scrolls to the last item so the newest message stays visible.
     */
    private fun retrieveMoreMessagesCallback() {
        runOnUiThread {
            presenter.list?.let {
                val size = it.size
                // For example, with 10 rows announced and 13 present, rows 10 to 12 are announced,
                // the counter becomes 13, and the list scrolls to position 12; when no rows have
                // been added the inserted range is empty.
                findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemRangeInserted(announcedSize, size - announcedSize)
                announcedSize = size
                findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(size-1)
            }
        }
    }
}
