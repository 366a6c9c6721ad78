/*
 * Shows Facebook photos as a grid of square cells, each loaded by Picasso with a blank-profile
 * placeholder and with an overlay on selected photos. Binding the last position calls
 * endOfListCallback, and each item goes to holder.bind with callback.
 */
package com.talvanix.fiki.photos

import android.graphics.Point
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.talvanix.fiki.R
import com.talvanix.fiki.entities.FacebookPhotosDataInfo
import com.talvanix.fiki.preferences.FikiViewHolder
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import android.support.v4.content.ContextCompat
import kotlinx.android.synthetic.main.viewholder_image_view.view.*

class FacebookPhotosBinding(private var size: Point,
                            private val list: List<FacebookPhotosDataInfo>?,
                            private val endOfListCallback: () -> Unit,
                            private val callback: (FacebookPhotosDataInfo, Any?) -> Unit) : RecyclerView.Adapter<FikiViewHolder<FacebookPhotosDataInfo>>() {
    private var width = 0
    private var height = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FikiViewHolder<FacebookPhotosDataInfo> {
        // A third of the given width, truncated: a size.x of 1080 gives 356 by 356, so three cells
        // fit across with 12 left over.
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

    override fun onBindViewHolder(holder: FikiViewHolder<FacebookPhotosDataInfo>, position: Int) {
        val view = holder.itemView.image_view
        val dataInfo = this.list?.get(position)

        val selectedImageView = holder.itemView.selectedImageView

        // Only selected == true shows the overlay; false or a null item hides it, which also
        // clears what a recycled row showed.
        selectedImageView?.visibility = if (dataInfo?.selected == true) View.VISIBLE else View.GONE

        Picasso.get().load(dataInfo?.picture).placeholder(R.drawable.com_facebook_profile_picture_blank_square).into(view, object : Callback {
            override fun onSuccess() {
            }

            override fun onError(e: Exception) {
                // On a failed load the placeholder drawable is set directly on the image view.
                view?.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.com_facebook_profile_picture_blank_square))
            }
        })

        dataInfo?.let {
            holder.bind(it, 0, callback)
        }

        // Runs each time the last row is bound, so it can fire more than once as that row is
        // re-bound.
        if (position == itemCount - 1)
            this.endOfListCallback()
    }
}
