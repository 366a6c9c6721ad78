/*
 * This RecyclerView adapter draws each notification as a row with an avatar, a title and a
 * shortened message. The avatar comes from Picasso via an absolute path, with a blank profile
 * picture as the placeholder and as the fallback on error. Each bound notification is handed to
 * its holder with the click callback. Binding the last position calls endOfListCallback, which
 * lets the owner react when the final row comes into view.
 */
package com.talvanix.fiki.dashboard.notifications

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiUserProfileNotification
import com.talvanix.fiki.common.ui.FikiRemovableBinding
import com.talvanix.fiki.preferences.FikiViewHolder
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DateFormat
import java.util.Date

class NotificationsBinding(private val context: Context,
                           override val list: MutableList<FikiUserProfileNotification>?,
                           private val endOfListCallback: () -> Unit,
                           private val callback: (FikiUserProfileNotification, Any) -> Unit)
    : RecyclerView.Adapter<FikiViewHolder<FikiUserProfileNotification>>(), FikiRemovableBinding<FikiUserProfileNotification> {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FikiViewHolder<FikiUserProfileNotification> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_notification, parent, false)
        return NotificationViewHolder(view)
    }

    /**
     * A null list counts as zero rows, so onBindViewHolder is never reached in that case.
     */
    override fun getItemCount(): Int = list?.count() ?: 0

    override fun onBindViewHolder(holder: FikiViewHolder<FikiUserProfileNotification>, position: Int) {
        val notification: FikiUserProfileNotification? = list?.get(position)
        // Views are recycled, so the background is reset on every bind rather than left from an
        // earlier use of the same row.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT)

        if (notification != null) {
            val itemTitleTextView: TextView? = holder.itemView.findViewById(R.id.title) as TextView?
            val itemDescriptionTextView: TextView? = holder.itemView.findViewById(R.id.description) as TextView?
            val itemImageView: CircleImageView? = holder.itemView.findViewById(R.id.theirImageView) as CircleImageView?

            val date: Date? = notification.dateCreated?.let { Date(it) }

            // Both formats use the device's default locale and are created again on every bind.
            val dateFormat = DateFormat.getDateInstance(DateFormat.LONG)
            val timeFormat = DateFormat.getTimeInstance()

            if (itemImageView != null) {
                Picasso.get()
                    .load(FikiApplication.fikiAdapter.fromRelativeToAbsolutePath(notification.personImageSrc))
                    .placeholder(R.drawable.com_facebook_profile_picture_blank_square)
                    .into(itemImageView, object : Callback {
                        override fun onSuccess() {}
                        // A failed load shows the same blank picture as the placeholder, taken
                        // from the adapter's context.
                        override fun onError(e: Exception?) {
                            loadDefaultImage(itemImageView)
                        }
                    })
            }

            if (date != null) {
                // Date and time share the first line and the name sits on the second, and a null
                // personName prints as the text null.
                itemTitleTextView?.text = "%s %s\n%s".format(dateFormat.format(date), timeFormat.format(date), notification.personName)
            } else {
                itemTitleTextView?.text = "%s".format(notification.personName)
            }

            // Messages of 30 characters or more are cut and marked with an ellipsis
            notification.message?.apply {
                // A 29-character message is shown unchanged, while a 30-character one becomes its
                // first 30 characters plus three dots, 33 in all.
                itemDescriptionTextView?.text = if (length < 30) { this } else { substring(0, 30) + "..." }
            }

            holder.bind(notification, 0, callback)
        }

        // This runs even when the notification at this position is null, and again whenever the
        // last row is bound anew, so the callback may fire many times.
        if (position == itemCount - 1) {
            endOfListCallback()
        }
    }

    internal fun loadDefaultImage(imageView: ImageView) {
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.com_facebook_profile_picture_blank_square))
    }
}
