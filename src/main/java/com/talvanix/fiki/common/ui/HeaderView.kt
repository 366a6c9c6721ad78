/*
 * A header bar that inflates the view_header layout and keeps a title view plus four buttons:
 * left, right, inner left and inner right. Each public bind method first applies the FontUtility
 * it is given to its button. It then hands off to bindButton, which sets the text, content
 * description, colour, visibility and click callback, and applies the stored fontUtility if
 * bindFontUtility ran earlier. The enable and colour setters act directly on whichever views were
 * found. Calls to setButtonTextColor recolour every button at once, so a selected button's blue
 * survives only until the next such call.
 */
package com.talvanix.fiki.common.ui

import android.content.Context
import android.graphics.Color
import android.support.annotation.StringRes
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import com.talvanix.fiki.R
import com.talvanix.fiki.common.FontUtility

class HeaderView : ConstraintLayout {
    private var titleTextColor = Color.BLACK
    /**
     * Colour bindButton gives to unselected buttons; it stays black until setButtonTextColor
     * changes it.
     */
    private var buttonTextColor = Color.BLACK
    private var headerTitle: TextView? = null
    private var leftButton: Button? = null
    private var rightButton: Button? = null
    private var innerLeftButton: Button? = null
    private var innerRightButton: Button? = null
    /**
     * Set only through bindFontUtility; while it is null, bindButton skips its second font step.
     */
    private var fontUtility: FontUtility? = null

    /**
     * All three constructors inflate with this view as the parent, so the layout's children become
     * children here and the findViewById lookups can find them; a missing id leaves that field
     * null, and the matching bind and enable calls do nothing.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_header, this)
        headerTitle = findViewById<TextView>(R.id.title)
        leftButton = findViewById<Button>(R.id.leftButton)
        rightButton = findViewById<Button>(R.id.rightButton)
        innerLeftButton = findViewById<Button>(R.id.innerLeftButton)
        innerRightButton = findViewById<Button>(R.id.innerRightButton)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_header, this)
        headerTitle = findViewById<TextView>(R.id.title)
        leftButton = findViewById<Button>(R.id.leftButton)
        rightButton = findViewById<Button>(R.id.rightButton)
        innerLeftButton = findViewById<Button>(R.id.innerLeftButton)
        innerRightButton = findViewById<Button>(R.id.innerRightButton)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_header, this)
        headerTitle = findViewById<TextView>(R.id.title)
        leftButton = findViewById<Button>(R.id.leftButton)
        rightButton = findViewById<Button>(R.id.rightButton)
        innerLeftButton = findViewById<Button>(R.id.innerLeftButton)
        innerRightButton = findViewById<Button>(R.id.innerRightButton)
    }

    /**
     * The four public bind methods differ only in the button they target; the passed font is
     * applied before the shared bindButton runs.
     */
    fun bindLeftButton(visibility: Int, @StringRes titleId: Int? = null, isSelected: Boolean = false, fontUtility: FontUtility, callback: (() -> Unit)? = null) {
        leftButton?.let {
            fontUtility.setFontAwesome(it, context)
            bindButton(it, visibility, isSelected, titleId, callback)
        }
    }

    fun bindRightButton(visibility: Int, @StringRes titleId: Int? = null, isSelected: Boolean = false, fontUtility: FontUtility, callback: (() -> Unit)? = null) {
        rightButton?.let {
            fontUtility.setFontAwesome(it, context)
            bindButton(it, visibility, isSelected, titleId, callback)
        }
    }

    fun bindInnerRightButton(visibility: Int, @StringRes titleId: Int? = null, isSelected: Boolean = false, fontUtility: FontUtility, callback: (() -> Unit)? = null) {
        innerRightButton?.let {
            fontUtility.setFontAwesome(it, context)
            bindButton(it, visibility, isSelected, titleId, callback)
        }
    }

    fun bindInnerLeftButton(visibility: Int, @StringRes titleId: Int? = null, isSelected: Boolean = false, fontUtility: FontUtility, callback: (() -> Unit)? = null) {
        innerLeftButton?.let {
            fontUtility.setFontAwesome(it, context)
            bindButton(it, visibility, isSelected, titleId, callback)
        }
    }

    /**
     * A null titleId gives empty text and an empty content description, for example an icon-less
     * hidden button bound with only a visibility.
     */
    private fun bindButton(btn: Button, visibility: Int, isSelected: Boolean, @StringRes titleId: Int?, callback: (() -> Unit)?) {
        btn.run {
            text = titleId?.let { this@HeaderView.context.getString(it) } ?: ""
            contentDescription = titleId?.let { this@HeaderView.context.getString(it) } ?: ""
            // For example isSelected = true shows Color.BLUE whatever buttonTextColor holds, and
            // false uses the stored colour.
            setTextColor(if (isSelected) Color.BLUE else buttonTextColor)
            this.visibility = visibility
            // A null callback sets no listener, so a listener from an earlier bind of the same
            // button stays attached.
            callback?.let {
                setOnClickListener { _ -> it.invoke() }
            }
            // This runs after the font applied by the public bind method, so a FontUtility stored
            // through bindFontUtility gets the last word.
            fontUtility?.setFontAwesome(this, this@HeaderView.context)
        }
    }

    fun bindFontUtility(fontUtility: FontUtility) {
        this.fontUtility = fontUtility
    }

    /**
     * A null title leaves the TextView showing no text.
     */
    fun bindTitle(title: String?) {
        headerTitle?.text = title
    }

    fun enableLeftButton(enabled: Boolean) {
        leftButton?.isEnabled = enabled
    }

    fun enableRightButton(enabled: Boolean) {
        rightButton?.isEnabled = enabled
    }

    fun enableInnerRightButton(enabled: Boolean) {
        innerRightButton?.isEnabled = enabled
    }

    fun enableInnerLeftButton(enabled: Boolean) {
        innerLeftButton?.isEnabled = enabled
    }

    /**
     * The colour is stored and applied to the title at once.
     */
    fun setTitleTextColor(color: Int) {
        titleTextColor = color
        headerTitle?.setTextColor(color)
    }

    /**
     * Also overwrites the blue of any button bound as selected, since every button is recoloured.
     */
    fun setButtonTextColor(color: Int) {
        buttonTextColor = color
        leftButton?.setTextColor(color)
        rightButton?.setTextColor(color)
        innerLeftButton?.setTextColor(color)
        innerRightButton?.setTextColor(color)
    }
}
