/*
 * Shows one image full screen. onCreate turns the relative path passed in the intent into an
 * absolute URL, loads it with Picasso into imageView behind a placeholder, and then hands the
 * header to the base class to set up its edit buttons.
 */
package com.talvanix.fiki.media

import android.os.Bundle
import android.support.v4.content.ContextCompat
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.common.BundleKeys
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_full_screen_image.*

class FullScreenImageActivity : FullScreenMediaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_image)

        val imageUrl = FikiApplication.fikiAdapter.fromRelativeToAbsolutePath(intent.getStringExtra(BundleKeys.UserImageKey))

        Picasso.get()
                .load(imageUrl)
                .placeholder(R.drawable.com_facebook_profile_picture_blank_square)
                .into(imageView, object : Callback {
                    // If the load fails, the placeholder drawable is set again so the view does
                    // not stay empty; success needs no extra work.
                    override fun onError(e: Exception?) {
                        imageView?.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.com_facebook_profile_picture_blank_square))
                    }

                    override fun onSuccess() {}
                })

        updateHeaderView(headerView)
    }
}
