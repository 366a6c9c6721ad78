/*
 * Builds a compound text field that inflates a layout holding an edit text, a clear button and an
 * optional alternative button, then configures all three from the FikiEditText styled attributes
 * in the constructor. Clicks, editor actions and text changes go to listeners installed once at
 * construction, and these read the callback fields only when an event fires. Because of that, the
 * setCallbackFor methods can be called at any time after construction, and passing null silences
 * that event.
 */
package com.talvanix.fiki.common.ui

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputEditText
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.talvanix.fiki.R

@Suppress("ConvertSecondaryConstructorToPrimary", "DuplicatedCode")
class FikiEditText : ConstraintLayout {
  private var actionId: Int = 0
  private var alternativeButton: Button? = null
  private var clearButton: ImageButton? = null
  private var fikiEditText: TextInputEditText? = null
  private var editTextDoneCallback: (() -> Unit)? = null
  private var textChangedCallback: ((String) -> Unit)? = null
  private var alternativeCallback: (() -> Unit)? = null
  private var postClearTextCallback: (() -> Unit)? = null

  constructor (context: Context): this(context, null)
  constructor (context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
  /**
   * The child views are looked up and wired inside the styled block, so every listener and
   * attribute below depends on that block running.
   */
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    LayoutInflater.from(context).inflate(R.layout.layout_edit_text, this)
    val styled = context.obtainStyledAttributes(attrs, R.styleable.FikiEditText, 0, defStyleAttr)
    styled?.let {
      // Indices follow the attribute order of R.styleable.FikiEditText
      val alternativeContentDescription = it.getString(0)
      val alternativeText = it.getString(1)
      // Defaults to GONE, so the alternative button stays hidden unless the attribute sets a
      // visibility.
      val alternativeButtonVisibility = it.getInteger(2, View.GONE)
      val clearButtonContentDescription = it.getString(3)
      val fikiEditTextContentDescription = it.getString(4)
      val hint = it.getString(5)
      val label = it.getString(7)
      // Kept as a field because onEditorActionListener compares each incoming action id against it
      // when the user presses a keyboard action.
      actionId = it.getInteger(6, EditorInfo.IME_ACTION_GO)
      val imeOptions = it.getInteger(8, EditorInfo.IME_ACTION_GO)
      // TYPE_NULL is the default, so without the attribute the field gets no text input type.
      val inputType = it.getInteger(9, InputType.TYPE_NULL)
      val originalText = it.getString(13)
      val paddingEnd = it.getDimensionPixelSize(12, 0)
      val minLines = it.getInteger(11, 1)
      val maxLines = it.getInteger(10, 1)
      alternativeButton = findViewById(R.id.alternativeButton)
      clearButton = findViewById(R.id.clearButton)
      fikiEditText = findViewById(R.id.fikiEditText)
      alternativeButton?.let {
        it.contentDescription = alternativeContentDescription
        it.text = alternativeText
        it.hint = alternativeText
        it.visibility = alternativeButtonVisibility
        it.setOnClickListener { alternativeCallback?.invoke() }
      }
      clearButton?.let {
        it.contentDescription = clearButtonContentDescription
        it.setOnClickListener {
          setText("")
          postClearTextCallback?.invoke()
        }
      }
      fikiEditText?.let {
        it.contentDescription = fikiEditTextContentDescription
        it.hint = hint
        // The IME options value also serves as the action id for the custom label, so the label is
        // shown on that same action key.
        it.setImeActionLabel(label, imeOptions)
        it.inputType = inputType
        it.imeOptions = imeOptions
        it.minLines = minLines
        it.maxLines = maxLines
        it.setPaddingRelative(
          context.resources.getDimension(R.dimen.default_padding_start).toInt(),
          0,
          paddingEnd,
          context.resources.getDimension(R.dimen.default_padding_bottom).toInt()
        )
        // This matches only when the attribute equals the password variation on its own; a value
        // combined with other flags skips this branch.
        if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
          it.transformationMethod = PasswordTransformationMethod.getInstance()
        }
        // This branch overrides the IME options, input type and line limits set above. setLines(1)
        // and then maxLines of 10 make the field start at one line and grow to ten, whatever the
        // maxLines attribute said, with internal scrolling beyond that.
        if (inputType == InputType.TYPE_TEXT_FLAG_MULTI_LINE) {
          it.setSingleLine(false)
          it.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
          it.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
          it.setLines(1)
          it.maxLines = 10
          it.isVerticalScrollBarEnabled = true
          it.movementMethod = ScrollingMovementMethod.getInstance()
          it.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
        }
        // The initial text is set before the watcher is attached, so it does not fire
        // textChangedCallback.
        it.setText(originalText)
        it.addTextChangedListener(object: TextWatcher {
          override fun afterTextChanged(s: Editable?) { }
          override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
          override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            textChangedCallback?.invoke(s.toString())
          }
        })
        it.setOnEditorActionListener(object : TextView.OnEditorActionListener {
          // The handler returns true for every action, so even actions that don't match are
          // consumed here.
          override fun onEditorAction(v: TextView?, id: Int, event: KeyEvent?) =
              onEditorActionListener(id, event)
        })
      }
    }
    // Returns the TypedArray to the framework once all attribute values have been read.
    styled?.recycle()
  }

  /**
   * The getter returns null only when the inner edit text was not found.
   */
  var text: String?
    get() = fikiEditText?.text?.toString()
    set(value) {
      setText(value)
    }

  val editText: EditText?
    get() = fikiEditText

  /**
   * Only the field and the clear button are toggled, so the alternative button stays clickable
   * while disabled.
   */
  fun enable(value: Boolean) {
    fikiEditText?.isEnabled = value
    clearButton?.isEnabled = value
  }

  /**
   * Setting text goes through the inner watcher. A tap on the clear button therefore first calls
   * textChangedCallback with an empty string and then postClearTextCallback.
   */
  internal fun setText(value: String?) {
    fikiEditText?.setText(value)
  }

  private fun onEditorActionListener(id: Int, event: KeyEvent?): Boolean {
    // The callback fires when the id equals actionId, or on a hardware Enter key. With the default
    // GO action, pressing GO sends id 2 and fires it. Enter sends IME_ACTION_UNSPECIFIED for both
    // the down and the up event, and only the up event passes, so the callback runs once.
    if (actionId == id || (id == EditorInfo.IME_ACTION_UNSPECIFIED &&
        event?.action == KeyEvent.ACTION_UP))
      editTextDoneCallback?.invoke()
    return true
  }

  /**
   * Watchers added here run alongside the internal one that feeds textChangedCallback.
   */
  fun addTextChangedListener(textWatcher: TextWatcher) {
    fikiEditText?.addTextChangedListener(textWatcher)
  }

  fun removeTextChangedListener(textWatcher: TextWatcher) {
    fikiEditText?.removeTextChangedListener(textWatcher)
  }

  fun setCallbackForDoneEditing(callback: (() -> Unit)?) {
    editTextDoneCallback = callback
  }

  fun setCallbackForTextChanged(callback: ((String) -> Unit)?) {
    textChangedCallback = callback
  }

  fun setCallbackForAlternativeButton(callback: (() -> Unit)?) {
    alternativeCallback = callback
  }

  fun setFocus() {
    fikiEditText?.requestFocus()
  }

  fun setCallbackForTextCleared(callback: (() -> Unit)?) {
    postClearTextCallback = callback
  }
}
