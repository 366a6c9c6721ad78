/*
 * Adapts a list of chat messages for a RecyclerView. Each message's type picks a layout and a
 * content loader. Its sender decides which side, the user's or the other person's, shows the
 * avatar and attachment, and the other side is hidden. Attachment paths are built from the message
 * text plus an extension and made absolute by the application's adapter. They are then loaded with
 * Picasso or played in a VideoView, and taps report the relative path through the image or video
 * callback. Binding the last row calls endOfListCallback, so reaching the end can ask for more
 * messages.
 */
package com.talvanix.fiki.chat

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiMessage
import com.talvanix.fiki.common.ui.FikiRemovableBinding
import com.talvanix.fiki.preferences.FikiViewHolder
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DateFormat
import java.util.Date

/**
 * userId is the local user; a message whose senderId equals it is drawn on the user's side, and
 * any other or null senderId is drawn on the other person's side.
 */
class ChatBinding(
    private val context: Context,
    private val userId: Long,
    private val personName: String?,
    private val myImageSrc: String? = null,
    private val theirImageSrc: String? = null,
    override val list: MutableList<FikiMessage>?,
    private val endOfListCallback: () -> Unit,
    private val onSelectionCallback: (FikiMessage?, Any?) -> Unit,
    private val onImageSelectionCallback: (String) -> Unit,
    private val onVideoSelectionCallback: (String) -> Unit
) : RecyclerView.Adapter<FikiViewHolder<FikiMessage>>(), FikiRemovableBinding<FikiMessage> {

    /**
     * The view type from getItemViewType picks the layout; any type other than Image, Video or
     * Audio falls back to the text layout, and every layout is wrapped in the same ChatViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FikiViewHolder<FikiMessage> {
        val layoutId = when (viewType) {
            FikiMessage.Image -> R.layout.viewholder_chat_image
            FikiMessage.Video -> R.layout.viewholder_chat_video
            FikiMessage.Audio -> R.layout.viewholder_chat_audio
            else -> R.layout.viewholder_chat_text
        }
        // attachToRoot is false because RecyclerView adds the row itself, while passing the parent
        // still lets the layout params be resolved.
        val itemView = LayoutInflater.from(parent.context).inflate(
            layoutId,
            parent,
            false
        )

        return ChatViewHolder(itemView)
    }

    /**
     * A null list is shown as an empty chat instead of failing.
     */
    override fun getItemCount(): Int = list?.size ?: 0

    /**
     * A null message at the position is typed as Text, matching the text-layout fallback in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val currentMessage = list?.get(position)
        return currentMessage?.type ?: FikiMessage.Text
    }

    /**
     * Steps run in a fixed order: reset the background, fill the type-specific content, set the
     * header and avatar for the sender's side, then hand the message and onSelectionCallback to
     * the holder. The background reset runs even when the message is null.
     */
    override fun onBindViewHolder(holder: FikiViewHolder<FikiMessage>, position: Int) {
        val currentMessage = list?.get(position)
        holder.itemView.setBackgroundColor(Color.TRANSPARENT)
        currentMessage?.let {
            val textView = holder.itemView.findViewById<TextView>(R.id.dateAndNameTextView)
            val theirImageView = holder.itemView.findViewById<CircleImageView>(R.id.theirImageView)
            val myImageView = holder.itemView.findViewById<CircleImageView>(R.id.myImageView)
            // dateCreated is taken as epoch milliseconds through Date(Long); when it is null the
            // header holds only the name.
            val createDate = currentMessage.dateCreated?.let { date -> Date(date) }
            // Both formats follow the default locale and are created anew on each bind.
            val dateFormat = DateFormat.getDateInstance(DateFormat.LONG)
            val timeFormat = DateFormat.getTimeInstance()

            when (currentMessage.type) {
                FikiMessage.Image -> loadImageMessage(holder.itemView, currentMessage)
                FikiMessage.Video -> loadVideoMessage(holder.itemView, currentMessage)
                FikiMessage.Audio -> loadAudioMessage(holder.itemView, currentMessage)
                else -> loadTextMessage(holder.itemView, currentMessage)
            }

            // A null senderId counts as the other person. The header is the long date and the time
            // on the first line, then personName or the you string resource on the second.
            if (currentMessage.senderId == null || currentMessage.senderId != userId) {
                if (createDate != null) {
                    textView?.text = String.format("%s %s\n%s", dateFormat.format(createDate), timeFormat.format(createDate), personName)
                } else {
                    textView?.text = personName
                }
                myImageView?.visibility = View.GONE
                theirImageView?.visibility = View.VISIBLE
                loadProfileImageView(theirImageView, theirImageSrc)
            } else {
                if (createDate != null) {
                    textView?.text = String.format("%s %s\n%s", dateFormat.format(createDate), timeFormat.format(createDate), context.getString(R.string.you))
                } else {
                    textView?.text = context.getString(R.string.you)
                }
                myImageView?.visibility = View.VISIBLE
                theirImageView?.visibility = View.GONE
                loadProfileImageView(myImageView, myImageSrc)
            }

            holder.bind(currentMessage, 0, onSelectionCallback)

        }
        // This fires every time the last position is bound, even when its message is null and
        // again on each rebind, so the callback can run more than once. With 20 items it fires
        // when position 19 is bound.
        if (position == itemCount - 1) {
            endOfListCallback()
        }
    }

    /**
     * itemView may be null; then both lookups are null and nothing is shown or loaded.
     */
    private fun loadImageMessage(itemView: View?, currentModel: FikiMessage) {
        val theirAttachedImageView = itemView?.findViewById<ImageView>(R.id.theirAttachedImageView)
        val myAttachedImageView = itemView?.findViewById<ImageView>(R.id.myAttachedImageView)

        // Only the sender's side is loaded and shown, and the other side is hidden. The extension
        // defaults to "jpg".
        if (currentModel.senderId == null || currentModel.senderId != userId) {
            theirAttachedImageView?.visibility = View.VISIBLE
            loadImageView(theirAttachedImageView, currentModel.message, currentModel.fileExtension ?: "jpg")
            myAttachedImageView?.visibility = View.GONE
        } else {
            myAttachedImageView?.visibility = View.VISIBLE
            loadImageView(myAttachedImageView, currentModel.message, currentModel.fileExtension ?: "jpg")
            theirAttachedImageView?.visibility = View.GONE
        }
    }

    private fun loadImageView(imageView: ImageView?, url: String?, extension: String?) {
        // For example, message "abc" with extension "png" becomes "abc.png"; callers always supply
        // an extension, falling back to "jpg".
        val pathWithExtension: String? = if (extension != null) "$url.$extension" else url
        // The absolute URL is used only for loading; the click callback gets the relative
        // pathWithExtension.
        val imageUrl = FikiApplication.fikiAdapter.fromRelativeToAbsolutePath(pathWithExtension)
        imageView?.apply {
            // The blank drawable shows while loading, and loadDefaultImage puts the same drawable
            // back if loading fails.
            Picasso.get()
                .load(imageUrl)
                .placeholder(R.drawable.com_facebook_profile_picture_blank_square)
                .into(this, object: Callback {
                    override fun onSuccess() = Unit

                    override fun onError(e: Exception?) {
                        // this@apply is the ImageView, because inside the Callback object "this"
                        // is the callback.
                        loadDefaultImage(this@apply)
                    }
                })

            // Setting a new listener replaces the one left on a recycled view, so a tap reports
            // this row's path; it does nothing when the message text is null.
            setOnClickListener {
                url?.let {
                    pathWithExtension?.let { onImageSelectionCallback(it) }
                }
            }
        }
    }

    /**
     * Unlike loadImageView, no extension is appended and no click listener is set.
     */
    private fun loadProfileImageView(imageView: ImageView?, url: String?) {
        val imageUrl = FikiApplication.fikiAdapter.fromRelativeToAbsolutePath(url)
        Picasso.get()
            .load(imageUrl)
            .placeholder(R.drawable.com_facebook_profile_picture_blank_square)
            .into(imageView, object: Callback {
                override fun onSuccess() = Unit

                override fun onError(e: Exception?) {
                    imageView?.let {
                        loadDefaultImage(it)
                    }
                }
            })
    }

    /**
     * Sets the blank profile drawable directly, without Picasso, as the error fallback for both
     * avatar and attachment loads.
     */
    fun loadDefaultImage(imageView: ImageView) {
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.com_facebook_profile_picture_blank_square))
    }

    /**
     * A null message text clears the view.
     */
    private fun loadTextMessage(itemView: View?, currentModel: FikiMessage) {
        val textView = itemView?.findViewById<TextView>(R.id.messageTextView)
        textView?.text = currentModel.message
    }

    private fun loadAudioMessage(itemView: View?, currentModel: FikiMessage) {

    }

    private fun loadVideoMessage(itemView: View?, currentModel: FikiMessage) {
        val theirAttachedVideoView = itemView?.findViewById<VideoView>(R.id.theirAttachedVideoView)
        val myAttachedVideoView = itemView?.findViewById<VideoView>(R.id.myAttachedVideoView)

        // The extension defaults to "mov". Only the sender's side is shown and plays, and the other
        // side is hidden.
        if (currentModel.senderId == null || currentModel.senderId != userId) {
            theirAttachedVideoView?.visibility = View.VISIBLE
            startVideo(theirAttachedVideoView, currentModel.message, currentModel.fileExtension ?: "mov")
            myAttachedVideoView?.visibility = View.GONE
        } else {
            myAttachedVideoView?.visibility = View.VISIBLE
            startVideo(myAttachedVideoView, currentModel.message, currentModel.fileExtension ?: "mov")
            theirAttachedVideoView?.visibility = View.GONE
        }
    }

    /**
     * Playback starts at bind time, so a video row begins playing as soon as it is bound. Paths
     * are built as in loadImageView, so "clip" with the default "mov" gives "clip.mov".
     */
    private fun startVideo(videoView: VideoView?, url: String?, extension: String?) {
        val pathWithExtension: String? = if (extension != null) "$url.$extension" else url
        val videoUrl = FikiApplication.fikiAdapter.fromRelativeToAbsolutePath(pathWithExtension)
        videoView?.apply {
            MediaController(this@ChatBinding.context).setAnchorView(this)
            setMediaController(null)
            setVideoURI(Uri.parse(videoUrl))
            start()

            // The path always contains the extension here, so every tap reaches
            // onVideoSelectionCallback.
            setOnClickListener {
                pathWithExtension?.let { path -> onVideoSelectionCallback(path) }
            }
        }
    }
}
