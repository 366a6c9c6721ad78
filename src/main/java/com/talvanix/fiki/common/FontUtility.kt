/*
 * Applies typefaces loaded from the assets fonts folder to text views. Icon glyphs come from a
 * fixed Font Awesome asset, while named fonts resolve to fonts/<name>.ttf, taken either from an
 * explicit name or from the font name stored in PreferencesAdapter. Named-font load failures are
 * logged through LogAdaptation and leave the current typeface unchanged.
 */
package com.talvanix.fiki.common

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.widget.Button
import android.widget.TextView

import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.adapter.PreferencesAdapter

class FontUtility(private val logAdapter: LogAdaptation, private val preferencesAdapter: PreferencesAdapter) {
    private val ROOT = "fonts/"
    private val FONTAWESOME = ROOT + "fa-solid-900.ttf"
    private val FONTAWESOME_SOLID_900 = ROOT + "fa-solid-900.ttf"
    /**
     * Names offered for selection; setFont resolves each one as fonts/<name>.ttf, e.g. Verdana
     * becomes fonts/Verdana.ttf.
     */
    val availableFonts = arrayOf("Arial"
            , "Chalkduster"
            , "Comic Sans MS"
            , "Cowboys"
            , "Digitalt"
            , "Funhouse"
            , "Georgia"
            , "Herculanum"
            , "Impact"
            , "JandaManateeSolid"
            , "JungleFeverNF"
            , "KGLifeisMessy"
            , "Mf Hug Me Tight"
            , "Sports World"
            , "Tahoma Bold"
            , "Verdana"
            , "Yahoo"
            , "oreos")

    fun setFontAwesome(button: Button?, context: Context) {
        button?.run {
            // Button extends TextView, so the cast routes to the TextView overload instead of
            // recursing into this one.
            setFontAwesome(this as TextView, context)
        }
    }

    fun setFontAwesome(textView: TextView?, context: Context) {
        textView?.run {
            // Unlike setFont, this load has no try/catch, so a missing asset sends the exception
            // to the caller.
            val typeface = Typeface.createFromAsset(context.assets, FONTAWESOME_SOLID_900)

            typeface?.run {
                textView.typeface = this
            }
        }
    }

    fun setPreferredFont(textView: TextView, context: Context) {
        setFont(textView, context, preferencesAdapter.fontName)
    }

    fun setFont(textView: TextView, context: Context, fontName: String?) {
        // A null or empty name skips loading entirely, keeping the existing typeface.
        if (!TextUtils.isEmpty(fontName)) {
            try {
                val typeface = Typeface.createFromAsset(context.assets, "$ROOT$fontName.ttf")

                typeface?.run {
                    textView.typeface = this
                }
            } catch (e: Exception) {
                logAdapter.e(e.message.toString())
                e.printStackTrace()
            }
        }
    }
}
