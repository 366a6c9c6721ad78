/*
 * Holds the bound model and its callback so a view holder can report events for that model.
 */
package com.talvanix.fiki.common.ui

interface FikiViewholding<T> {
  var model: T?
  var callback: (T, Any) -> Unit

  fun bind(model: T, value: Any, callback: (T, Any) -> Unit) {
    this.model = model
    this.callback = callback
  }
}
