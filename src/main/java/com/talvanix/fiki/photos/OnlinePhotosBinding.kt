/*
 * Shows the user's Fiki media in a grid of square cells, each item's mediaUrl passed through
 * fikiAdapter.fromRelativeToAbsolutePath before Picasso loads it with a blank-profile placeholder.
 * Binding the last position calls endOfListCallback, and each item goes to holder.bind with
 * callback.
 */
package com.talvanix.fiki.photos

import android.graphics.Point
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.preferences.FikiViewHolder
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import android.support.v4.content.ContextCompat
import kotlinx.android.synthetic.main.viewholder_image_view.view.*

class OnlinePhotosBinding(private val size: Point,
                          private val list: List<FikiUserMedia>?,
                          private val endOfListCallback: () -> Unit,
                          private val callback: (FikiUserMedia, Any?) -> Unit) : RecyclerView.Adapter<FikiViewHolder<FikiUserMedia>>() {
    private var width = 0
    private var height = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FikiViewHolder<FikiUserMedia> {
        // Width and height are recomputed on each new holder from a third of size.x, truncated:
        // 1440 gives 475.
        this.width = (size.x * 0.33).toInt()
        this.height = this.width

        val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_image_view, parent, false)
        view.minimumWidth = this.width
        view.minimumHeight = this.height
        view.layoutParams.width = this.width
        view.layoutParams.height = this.height

        return PhotoViewHolder(view)
    }

    override fun getItemCount(): Int = this.list?.size ?: 0

    override fun onBindViewHolder(holder: FikiViewHolder<FikiUserMedia>, position: Int) {
        val view = holder.itemView.image_view
        val media = this.list?.get(position)

        val selectedImageView = holder.itemView.selectedImageView

        // This source has no selection state, so the overlay stays hidden.
        selectedImageView?.visibility = View.GONE

        // A null media item still reaches the path conversion, as a null mediaUrl.
        Picasso.get().load(FikiApplication.fikiAdapter.fromRelativeToAbsolutePath(media?.mediaUrl)).placeholder(R.drawable.com_facebook_profile_picture_blank_square).into(view, object : Callback {
            override fun onSuccess() {
            }

            override fun onError(e: Exception) {
                view?.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.com_facebook_profile_picture_blank_square))
            }
        })

        media?.let {
            holder.bind(it, 0, callback)
        }

        // Each bind of the last row fires the callback again, such as when it scrolls back into
        // view.
        if (position == itemCount - 1)
            this.endOfListCallback()
    }
}
