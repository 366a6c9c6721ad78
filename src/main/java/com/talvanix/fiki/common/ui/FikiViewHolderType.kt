/*
 * Maps each row kind to a numeric value, a layout and the view holder class to create, with cyclic
 * navigation between the kinds.
 */
package com.talvanix.fiki.common.ui

import android.support.annotation.LayoutRes

import com.talvanix.fiki.R

enum class FikiViewHolderType(
    val value: Int,
    @LayoutRes val layoutResourceId: Int,
    val instanceToLoad: Class<*>
) {
  Category(0, R.layout.viewholder_category, CategoryViewHolder::class.java),
  Label(1, R.layout.viewholder_label, LabelViewHolder::class.java),
  Switch(2, R.layout.viewholder_switch, SwitchViewHolder::class.java),
  Button(3, R.layout.viewholder_button, ButtonViewHolder::class.java),
  Disclosure(4, R.layout.viewholder_disclosure, DisclosureViewHolder::class.java),
  RangeSlider(5, R.layout.viewholder_range_slider, RangeSliderViewHolder::class.java),
  SeekBar(6, R.layout.viewholder_seekbar, SeekBarViewHolder::class.java);

  operator fun next(): FikiViewHolderType {
    // The last entry wraps around, so SeekBar.next() returns Category.
    return if (ordinal == values().size - 1) Category else values()[ordinal + 1]
  }

  fun previous(): FikiViewHolderType {
    // The first entry wraps backward, so Category.previous() returns SeekBar.
    return if (ordinal == 0) values()[values().size - 1] else values()[ordinal - 1]
  }

  companion object {
    /**
     * This is a linear scan over value. An unknown number such as 9 falls back to Category rather
     * than throwing.
     */
    fun valueOf(value: Int): FikiViewHolderType {
      for (type in values()) {
        if (type.value == value) return type
      }
      return Category
    }
  }
}
