/*
 * Adapts a nullable list of people in proximity to a RecyclerView. The item count pads the list
 * with offset extra rows at each end. Rows before offset are collapsed, rows past the list are
 * left invisible, and the rest show the person's picture and "name, age" text. Binding the final
 * position asks the caller for more through endOfListCallback.
 */
package com.talvanix.fiki.map

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.interaction.model.FikiPersonInProximity
import com.talvanix.fiki.preferences.FikiViewHolder
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.util.Locale

/**
 * An adapter class that binds [FikiPersonInProximity] items with a view holder for the people that are within Geo-fence.
 */
class PeopleBinding(private val context: Context, private val list: List<FikiPersonInProximity>?, private val callback: (fikiPersonInProximity: FikiPersonInProximity, view: Any?) -> Unit, private val endOfListCallback: () -> Unit) : RecyclerView.Adapter<FikiViewHolder<FikiPersonInProximity>>() {

    /**
     * Number of padding rows at each end of the list; rows at positions below it are bound as
     * GONE.
     */
    private var offset = 0

    /**
     * @see RecyclerView.Adapter.onCreateViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FikiViewHolder<FikiPersonInProximity> {
        val layoutInflater = LayoutInflater.from(parent.context)
        return FikiPersonInProximityViewHolder(layoutInflater.inflate(R.layout.viewholder_person_in_proximity, parent, false))
    }

    /**
     * @see RecyclerView.Adapter.getItemCount
     */
    override fun getItemCount(): Int {
        return list?.let {
            // Example: with 5 people and offset 2 there are 9 positions: 0–1 are gone, 2–6 show
            // people 0–4, and 7–8 are invisible.
            list.size + (offset * 2)
        } ?: 0
    }

    /**
     * @see RecyclerView.Adapter.onBindViewHolder
     */
    override fun onBindViewHolder(holder: FikiViewHolder<FikiPersonInProximity>, position: Int) {
        if (position >= offset) {
            if (list != null) {
                if (position - offset < list.size) {
                    holder.itemView.visibility = View.VISIBLE

                    val imageView = holder.itemView.findViewById<ImageView>(R.id.imageView)
                    val textView = holder.itemView.findViewById<TextView>(R.id.textView)

                    val fikiPersonInProximity = list.get(position - offset)

                    // Resets the image first, so a recycled holder does not keep showing the
                    // previous person's picture while the new one loads.
                    loadDefaultImage(imageView)

                    val path = FikiApplication.fikiAdapter.fromRelativeToAbsolutePath(fikiPersonInProximity.getMediaUrl())

                    Picasso.get().load(path).placeholder(R.drawable.com_facebook_profile_picture_blank_square).into(imageView, object: Callback {
                        override fun onSuccess() {
                        }

                        override fun onError(e: Exception) {
                            // A failed load falls back to the blank profile picture.
                            loadDefaultImage(imageView)
                        }
                    })
                    if (textView != null) {
                        textView.text = String.format(Locale.getDefault(), "%s, %d", fikiPersonInProximity.getName(), fikiPersonInProximity.getAge())
                    }

                    holder.bind(fikiPersonInProximity, 0, callback)
                } else {
                    holder.itemView.visibility = View.INVISIBLE
                }
            }

            // This fires whenever the last position is bound, including when it is a padding row
            // and when it is rebound, so the callback can run more than once.
            if (position == itemCount - 1) {
                endOfListCallback.invoke()
            }
        } else {
            holder.itemView.visibility = View.GONE
        }
    }

    /**
     * Load a default image.
     */
    fun loadDefaultImage(imageView: ImageView?) {
        (context as Activity).runOnUiThread(object: Runnable {
            override fun run() {
                imageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.com_facebook_profile_picture_blank_square))
            }
        })
    }
}
