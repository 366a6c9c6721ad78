/*
 * Fills two text views in onCreate with labelled version and build values, after the layout has
 * been inflated.
 */
package com.talvanix.fiki.info

import android.os.Bundle
import android.widget.TextView

import com.talvanix.fiki.R
import com.talvanix.fiki.common.BaseActivity

import java.util.Locale

// Shows the app version and build number.
class AppInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_info)

        // Each label comes from string resources, so it follows the device language, and is joined
        // to its value in a "label: value" pattern.
        val versionText = String.format(Locale.getDefault(), "%s: %s", getString(R.string.version), "1.5")
        val buildText = String.format(Locale.getDefault(), "%s: %s", getString(R.string.build_version_name), 2019102415)

        // Both views are looked up as nullable, so if the layout lacks an id, that text is skipped
        // rather than crashing.
        val versionTextView: TextView? = findViewById(R.id.versionTextView)
        versionTextView?.text = versionText

        val buildTextView: TextView? = findViewById(R.id.buildTextView)
        buildTextView?.text = buildText
    }
}
