/*
 * Binds one row to a seek bar whose maximum and starting position come from a Pair value. The
 * current position is shown in a text view, and each later change is reported to the callback
 * along with the row's model.
 */
package com.talvanix.fiki.common.ui

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import com.talvanix.fiki.R
import com.talvanix.fiki.preferences.FikiViewHolder

class SeekBarViewHolder<T>(v: View) : FikiViewHolder<T>(v) {

    private lateinit var seekBar: SeekBar
    private lateinit var valueTextView: TextView
    override var model: T? = null
    override lateinit var callback: (T, Any) -> (Unit)

    override fun bind(model: T, value: Any, callback: (T, Any) -> (Unit)) {
        super.bind(model, value, callback)
        // Any value that is not a Pair falls back to a maximum of 100 and a progress of 50.
        val pair = (value as? Pair<Int, Int>) ?: Pair(100, 50)
        seekBar = itemView.findViewById(R.id.seekBar)
        // An earlier bind's listener is dropped first, so it is not called for this row's values.
        seekBar.setOnSeekBarChangeListener(null)
        // The maximum is set before the progress so the progress is not clamped to the old
        // maximum; for example, progress 150 stays 150 under a new maximum of 200.
        seekBar.max = pair.first
        valueTextView = itemView.findViewById(R.id.valueTextView)
        seekBar.progress = pair.second
        valueTextView.text = java.lang.String.format(
            itemView.context.getString(R.string.value_text),
            seekBar.progress
        )
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                valueTextView.text = java.lang.String.format(
                    itemView.context.getString(R.string.value_text),
                    seekBar?.progress
                )
                // This runs for every change, because fromUser is not checked.
                callback(model, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // ignore
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // ignore
            }
        })
    }

    override fun onViewClicked() {
        // ignore
    }
}
