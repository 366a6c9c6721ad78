package com.talvanix.fiki.common.ui

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch

import com.talvanix.fiki.R
import com.talvanix.fiki.preferences.FikiViewHolder

class SwitchViewHolder<T>(v: View) : FikiViewHolder<T>(v) {

    private lateinit var toggleSwitch: Switch
    override var model: T? = null
    override lateinit var callback: (T, Any) -> (Unit)

    override fun bind(model: T, value: Any, callback: (T, Any) -> (Unit)) {
        super.bind(model, value, callback)
        toggleSwitch = itemView.findViewById(R.id.toggleSwitch)
        // This throws if the value is not a Boolean. It is set with no listener attached, so
        // neither an earlier bind's listener nor this one's is called for it.
        toggleSwitch.setOnCheckedChangeListener(null)
        toggleSwitch.isChecked = value as Boolean
        toggleSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {

            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                callback(model, isChecked)
            }
        })
    }

    override fun onViewClicked() {
        // Flipping the switch fires onCheckedChanged, so a row click reaches the callback just
        // like a direct toggle.
        toggleSwitch.isChecked = !toggleSwitch.isChecked
    }
}
