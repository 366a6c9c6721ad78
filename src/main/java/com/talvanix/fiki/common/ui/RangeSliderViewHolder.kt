/*
 * Binds a row holding a two-thumb slider and a text line. The value given to bind is a pair of
 * (min, max) bounds and (low, high) thumb positions. Each thumb move refreshes the text and passes
 * the callback a plain pair of the two thumb values.
 */
package com.talvanix.fiki.common.ui

import android.view.View
import android.widget.TextView
import com.talvanix.fiki.R
import com.talvanix.fiki.preferences.FikiViewHolder
import io.apptik.widget.MultiSlider

class RangeSliderViewHolder<T>(v: View) : FikiViewHolder<T>(v) {
    override var model: T? = null
    override lateinit var callback: (model: T, newValue: Any) -> Unit
    private lateinit var rangeSlider: MultiSlider
    private lateinit var rangeTextView: TextView

    override fun bind(model: T, value: Any, callback: (model: T, newValue: Any) -> Unit) {
        super.bind(model, value, callback)
        // A value that is not a Pair falls back to bounds 18 to 99 with thumbs at 18 and 30.
        val pair = value as? Pair<*, *> ?: Pair(
            Pair(18, 99),
            Pair(18, 30)
        )
        // Both halves must be Pairs of Int, or these casts and the Int casts below throw
        // ClassCastException.
        val minMax = pair.first as Pair<*, *>
        val currentValues = pair.second as Pair<*, *>

        rangeSlider = itemView.findViewById(R.id.rangeSlider)
        // An earlier bind's listener is dropped first, so it is not called for this row's values.
        rangeSlider.setOnThumbValueChangeListener(null)
        rangeSlider.setMin(minMax.first as Int)
        rangeSlider.setMax(minMax.second as Int)

        rangeTextView = itemView.findViewById(R.id.rangeTextView)
        // Thumb 0 holds the low value and thumb 1 the high value, matching the first and second of
        // the pair.
        rangeSlider.getThumb(0).value = currentValues.first as Int
        rangeSlider.getThumb(1).value = currentValues.second as Int
        updateRangeText()

        rangeSlider.setOnThumbValueChangeListener { _, _, _, _ ->
            val newValue = Pair(
                rangeSlider.getThumb(0).value,
                rangeSlider.getThumb(1).value
            )
            // The range text is set at bind and refreshed on each thumb change.
            updateRangeText()
            // The callback gets Pair(low, high), for example (20, 35), not the nested
            // bounds-and-values shape that bind takes.
            callback.invoke(model, newValue)
        }
    }

    private fun updateRangeText() {
        val minAge = rangeSlider.getThumb(0).value
        val maxAge = rangeSlider.getThumb(1).value
        // The range_text format is filled with the low then the high thumb value, for example 20
        // and 35.
        rangeTextView.text = String.format(itemView.context.getString(R.string.range_text), minAge, maxAge)
    }

    override fun onViewClicked() {
        // do nothing
    }
}
