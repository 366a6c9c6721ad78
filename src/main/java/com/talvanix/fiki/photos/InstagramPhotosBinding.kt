/*
 * Shows Instagram photos, given as plain image strings, in a grid of square cells loaded by
 * Picasso with a blank-profile placeholder. Binding the last position calls endOfListCallback, and
 * each item goes to holder.bind with callback.
 */
package com.talvanix.fiki.photos

import android.graphics.Point
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.talvanix.fiki.R
import com.talvanix.fiki.preferences.FikiViewHolder
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import android.support.v4.content.ContextCompat
import kotlinx.android.synthetic.main.viewholder_image_view.view.*

class InstagramPhotosBinding(private var size: Point,
                             private val list: List<String>?,
                             private val endOfListCallback: () -> Unit,
                             private val callback: (String, Any?) -> Unit) : RecyclerView.Adapter<FikiViewHolder<String>>() {
    private var width = 0
    private var height = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FikiViewHolder<String> {
        // Cells are square at a third of size.x, truncated: 720 gives 237.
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

    override fun onBindViewHolder(holder: FikiViewHolder<String>, position: Int) {
        val view = holder.itemView.image_view
        val media = this.list?.get(position)

        val selectedImageView = holder.itemView.selectedImageView

        // Plain strings carry no selection, so the overlay stays hidden, including on recycled
        // rows.
        selectedImageView?.visibility = View.GONE

        Picasso.get().load(media).placeholder(R.drawable.com_facebook_profile_picture_blank_square).into(view, object : Callback {
            override fun onSuccess() {
            }

            override fun onError(e: Exception) {
                // On failure the placeholder drawable is set directly on the image view.
                view?.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.com_facebook_profile_picture_blank_square))
            }
        })

        media?.let {
            holder.bind(it, 0, callback)
        }

        // With a single item, position 0 is also the last, so the callback fires on the first
        // bind.
        if (position == itemCount - 1)
            this.endOfListCallback()
    }
}
