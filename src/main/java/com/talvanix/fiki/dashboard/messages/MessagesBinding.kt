/*
 * RecyclerView adapter for a list of profile messages. Each row shows the sender's image, loaded
 * through Picasso, a title with the date and time, and a short preview of the message. It also
 * hands the message and the click callback to the holder. Binding the last position calls
 * endOfListCallback, so the caller learns when the end of the list has been reached. A null list
 * is treated as empty.
 */
package com.talvanix.fiki.dashboard.messages

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiUserProfileMessage
import com.talvanix.fiki.common.ui.FikiRemovableBinding
import com.talvanix.fiki.preferences.FikiViewHolder
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DateFormat
import java.util.Date

class MessagesBinding(
        private val context: Context,
        override val list: MutableList<FikiUserProfileMessage>?,
        private val endOfListCallback: () -> Unit,
        private val callback: (FikiUserProfileMessage, Any?) -> Unit
) : RecyclerView.Adapter<FikiViewHolder<FikiUserProfileMessage>>(), FikiRemovableBinding<FikiUserProfileMessage> {

    /**
     * A null list gives zero rows, so onBindViewHolder is never reached and the end-of-list
     * callback never fires.
     */
    override fun getItemCount() = list?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FikiViewHolder<FikiUserProfileMessage> {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_message, parent, false)
        return MessageViewHolder(v)
    }

    override fun onBindViewHolder(holder: FikiViewHolder<FikiUserProfileMessage>, position: Int) {
        val element = list?.get(position)

        // Holders are recycled, so the background is reset to 0, which is fully transparent, on
        // every bind.
        holder.itemView.setBackgroundColor(0)
        element?.let {
            val title: TextView? = holder.itemView.findViewById(R.id.title)
            val description: TextView? = holder.itemView.findViewById(R.id.description)
            val image: CircleImageView? = holder.itemView.findViewById(R.id.theirImageView)
            // mostRecentTime is passed to Date(Long), so it is read as milliseconds since the
            // epoch. When it is null, the title shows only the name.
            val date: Date? = it.mostRecentTime?.let { Date(it) }
            val dateFormat: DateFormat? = DateFormat.getDateInstance(DateFormat.LONG)
            val timeFormat: DateFormat? = DateFormat.getTimeInstance()

            // The placeholder appears while the image loads. If loading fails, onError sets the
            // same blank drawable through loadDefaultImage.
            image?.let {
                Picasso.get()
                        .load(FikiApplication.fikiAdapter.fromRelativeToAbsolutePath(element.personImageSrc))
                        .placeholder(R.drawable.com_facebook_profile_picture_blank_square)
                        .into(image, object : Callback {
                            override fun onSuccess() {
                            }

                            override fun onError(e: Exception?) {
                                loadDefaultImage(image)
                            }
                        })
            }
            if (title != null) {
                // Shows the long date and the time on one line, then the person's name on the
                // next. Without a time only the name is shown.
                val formattedDateString = if (date == null) element.personName else String.format("%s %s\n%s",
                        dateFormat?.format(date),
                        timeFormat?.format(date),
                        element.personName)
                title.text = formattedDateString
            }
            // When the message is null, the description is not updated. The check is < 30, so a
            // message of exactly 30 characters still gets "...". A 45-character message shows its
            // first 30 characters plus "...", which is 33 characters in total.
            element.message?.length?.let { length ->
                // Long messages are shortened to a 30-character preview
                val descriptionText = if (length < 30) {
                    element.message
                } else {
                    element.message?.substring(0, 30) + "..."
                }
                description?.text = descriptionText
            }

            // The holder keeps the element and the callback. MessageViewHolder calls the callback
            // with the element and 0 when the row is clicked.
            holder.bind(element, 0, callback)
        }
        // This runs on every bind of the last row, including re-binds when scrolling back to it.
        // It also runs when that row's element is null.
        if (position == itemCount - 1) {
            endOfListCallback()
        }
    }

    /**
     * Also reached from the Picasso error callback, so a failed load leaves the blank profile
     * drawable in place.
     */
    fun loadDefaultImage(imageView: ImageView) {
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.com_facebook_profile_picture_blank_square))
    }
}
