/*
 * A ConstraintLayout that fills itself from the view_rate_profile layout; each of its three
 * constructors, for creation from code, from XML and from XML with a style attribute, inflates
 * that same layout into this view.
 */
package com.talvanix.fiki.profile.rate

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import com.talvanix.fiki.R

class RateProfileView : ConstraintLayout {
    constructor(context: Context) : super(context) {
        // Passing this as the root attaches the inflated children directly to this layout, and
        // since the constructors do not delegate to one another, each one repeats the call.
        LayoutInflater.from(context).inflate(R.layout.view_rate_profile, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_rate_profile, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_rate_profile, this)
    }
}
