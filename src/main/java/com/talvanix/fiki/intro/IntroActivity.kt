/*
 * Shows a swipeable introduction built from IntroPagerAdapter, with a tab indicator bound to the
 * pager and a zoom-out transition. Skip and done both call proceedToLogIn, which stores the launch
 * flag, routes to login and finishes this activity. Back steps one page left and leaves normally
 * only from the first page.
 */
package com.talvanix.fiki.intro

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.common.transformer.ZoomOutPageTransformer
import android.support.v4.view.ViewPager
import kotlinx.android.synthetic.main.activity_intro.*

class IntroActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        findViewById<Button>(R.id.skipButton).setOnClickListener { proceedToLogIn() }
        findViewById<Button>(R.id.doneButton).setOnClickListener { proceedToLogIn() }
        // Hidden at start; the scroll listener below is the only place that reveals it.
        findViewById<Button>(R.id.doneButton).visibility = View.GONE

        this.viewPager.adapter = IntroPagerAdapter(this)
        this.viewPager.setPageTransformer(true, ZoomOutPageTransformer())

        this.tabLayout.setupWithViewPager(this.viewPager, true)

        this.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(state: Int) {
                // With five pages the last index is 4, so done appears only when a scroll settles
                // on page 4, and it hides again as soon as dragging starts.
                doneButton.visibility = if (viewPager.currentItem == IntroPagerType.values().size - 1 && state == ViewPager.SCROLL_STATE_IDLE) View.VISIBLE else View.GONE
            }
        })
    }

    private fun proceedToLogIn() {
        FikiApplication.preferencesAdapter.setFirstTimeLaunch(true)
        runOnUiThread { FikiApplication.router.launchLoginActivity(applicationContext) }
        finish()
    }

    override fun onBackPressed() {
        if (viewPager.currentItem == 0) {
            super.onBackPressed()
        }
        else {
            viewPager.currentItem = this.viewPager.currentItem - 1
        }
    }
}
