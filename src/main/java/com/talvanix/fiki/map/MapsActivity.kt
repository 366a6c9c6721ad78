/*
 * Shows nearby people on a map and in a curved list, choosing a Google Maps or a Mapbox controller
 * in onCreate depending on whether Google Play services report success. The presenter is built
 * first because both controllers take it. Then the matching layout is set, the controller's
 * callbacks are wired and it is initialized, and every later lifecycle callback is forwarded to
 * that same controller. People are fetched through the presenter once a user id is known, bound to
 * the list in a new adapter, and extended page by page through the adapter's load-more callback. A
 * collapsible search-details panel and the header are styled from application-wide colors.
 */
package com.talvanix.fiki.map

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import cdflynn.android.library.turn.TurnLayoutManager
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.common.BaseActivity
import com.talvanix.fiki.common.ZoomToDistanceConverter
import com.talvanix.fiki.common.ui.CenterScrollListener
import com.talvanix.fiki.common.ui.CollapseAnimator
import com.talvanix.fiki.common.ui.HeaderView
import com.talvanix.fiki.dashboard.DashboardPagerType
import com.talvanix.fiki.interaction.model.FikiPersonInProximity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.mapbox.mapboxsdk.maps.MapView

/**
 * Covers the whole class, so deprecation warnings from any call in it are hidden.
 */
@Suppress("DEPRECATION")
class MapsActivity : BaseActivity() {

    /**
     * Holds one of the two implementations; every lifecycle override below dereferences it, and
     * both branches of onCreate assign it.
     */
    private lateinit var mapController: MapController
    /**
     * Assigned only inside the global-layout listener in setUpSearchDetails, and the toggle
     * button's click handler reads it, so that handler relies on a layout pass having happened
     * first.
     */
    private lateinit var animator: CollapseAnimator
    private lateinit var presenter: MapPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before either controller is constructed, since both receive the presenter.
        createPresenter()
        // Any result other than SUCCESS, such as services missing or needing an update, selects
        // Mapbox.
        if (isGooglePlayServiceAvailable()) {
            setContentView(R.layout.activity_maps_google)

            mapController = GoogleMapsController(presenter)
            mapController.retrievePeopleCallback = { retrievePeople() }
            // A failure whose message is null is dropped without showing anything.
            mapController.onFailureCallback = { it.message?.let { showError(it) } }
            (mapController as GoogleMapsController).initialize(supportFragmentManager)
        } else {
            // This controller is built before its layout is set; its MapView is looked up only
            // after setContentView and passed to initialize together with the saved state.
            mapController = MapBoxMapsController(this, presenter, getString(R.string.mapbox_access_token))
            setContentView(R.layout.activity_maps_mapbox)

            mapController.retrievePeopleCallback = { retrievePeople() }
            mapController.onFailureCallback = { it.message?.let { showError(it) } }
            (mapController as MapBoxMapsController).initialize(findViewById<MapView>(R.id.mapView), savedInstanceState)
        }

        // Both calls look up views by id, so they must follow setContentView on either branch.
        updateHeaderView()
        setUpRecyclerView()
    }

    private fun createPresenter() {
        presenter = MapPresenter(
            FikiApplication.userModelInteractor,
            FikiApplication.fikiDataStore,
            ZoomToDistanceConverter()
        )
    }

    private fun isGooglePlayServiceAvailable(): Boolean {
        val api = GoogleApiAvailability.getInstance()
        return api.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate has set the layout, so the search-details views exist.
        setUpSearchDetails()
    }

    override fun onStart() {
        super.onStart()

        mapController.onStart()

        // With a known user id people are fetched at once; otherwise the own profile is loaded
        // first and the fetch follows only on success.
        if (FikiApplication.fikiDataStore.userId != null) {
            retrievePeople()
        } else {
            FikiApplication.profileModelInteractor.getMyProfile({
                retrievePeople()
            }, {
                it.message?.let { showError(it) }
            })
        }
    }

    override fun onResume() {
        super.onResume()

        mapController.onResume()
    }

    override fun onPause() {
        super.onPause()

        mapController.onPause()
    }

    override fun onStop() {
        super.onStop()

        mapController.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()

        mapController.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()

        mapController.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Forwarding the saved state lets the Mapbox branch receive it again through initialize on
        // re-creation.
        mapController.onSaveInstanceState(outState)
    }

    private fun setUpSearchDetails() {
        val fontUtility = FikiApplication.fontUtility

        // Fires on every layout pass and builds a new CollapseAnimator from the panel's current
        // height, so until the listener is removed the animator tracks the latest measured height.
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val height = findViewById<LinearLayout>(R.id.searchDetailsTextLayout).measuredHeight
                animator = CollapseAnimator(findViewById<LinearLayout>(R.id.searchDetailsTextLayout), height)
            }
        }

        findViewById<TextView>(R.id.searchDetailsTextView).apply {
            viewTreeObserver.addOnGlobalLayoutListener(listener)
        }

        findViewById<LinearLayout>(R.id.searchDetailsLinearLayout).setBackgroundColor(FikiApplication.headerViewBackgroundColor)
        findViewById<TextView>(R.id.searchDetailsTextView).setTextColor(FikiApplication.headerViewTextColor)
        findViewById<Button>(R.id.toggleSearchDetailsVisibilityButton).setTextColor(FikiApplication.peopleSearchTextColor)

        fontUtility.setFontAwesome(findViewById<Button>(R.id.toggleSearchDetailsVisibilityButton), this)
        findViewById<Button>(R.id.toggleSearchDetailsVisibilityButton)?.apply {
            text = applicationContext.getString(R.string.fa_arrow_alt_circle_up)
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Removing the listener before toggling keeps a layout caused by the collapse
                    // from replacing the animator with one built from a collapsed height.
                    this@MapsActivity.findViewById<TextView>(R.id.searchDetailsTextView).post {
                        this@MapsActivity.findViewById<TextView>(R.id.searchDetailsTextView).viewTreeObserver.removeOnGlobalLayoutListener(listener)
                        animator.toggle()
                    }
                    // Runs before the posted block above, so it reads isCollapsing as it was
                    // before this click's toggle.
                    text = applicationContext.getString(if (animator.isCollapsing) R.string.fa_arrow_alt_circle_down else R.string.fa_arrow_alt_circle_up)
                }
            })
        }
        findViewById<Button>(R.id.changePreferencesButton)?.apply {
            setOnClickListener { launchPreferencesDialog() }
        }
    }

    private fun launchPreferencesDialog() {
        // The page is passed as the enum's ordinal, so reordering DashboardPagerType entries
        // changes which page opens.
        FikiApplication.router.launchDashboardActivity(this, DashboardPagerType.Settings.ordinal)
    }

    private fun setUpRecyclerView() {
        // The list's turn is anchored by Gravity.END; the numeric arguments are passed as they
        // stand.
        val layoutManager = TurnLayoutManager(this, Gravity.END, 0, 1285, 0, true)
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(CenterScrollListener())

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            this.layoutManager = layoutManager
            this?.setHasFixedSize(true);
            this?.setItemViewCacheSize(20);
            this?.setDrawingCacheEnabled(true);
            this?.setNestedScrollingEnabled(false);
            this?.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private fun retrievePeople() {
        // The details text is refreshed before every fetch, so it reflects the presenter's current
        // search settings.
        findViewById<TextView>(R.id.searchDetailsTextView).text = presenter.getSearchDetails(applicationContext)

        launchWaitDialog(R.string.people_search)

        // Asks for 25 people from offset 0; success binds a fresh adapter, so each call restarts
        // paging from the first page.
        presenter.retrievePeople(0, 25, { people ->
            unbindAlert()

            loadAdapter(people)
            showRecyclerView()
        }, {
            unbindAlert()
            hideRecyclerView()

            // The error is shown only when the presenter holds no people, so a failed refresh over
            // an existing list just hides the list.
            if (presenter.list == null || presenter.list!!.isEmpty())
                it.message?.let { showError(it) }
        }
        )
    }

    private fun loadAdapter(people: List<FikiPersonInProximity>?) {
        val adapter = PeopleBinding(this, people,
            { model, _ ->
                if (presenter.canViewProfile)
                    // The presenter's flag decides whether a tap opens the profile or shows an
                    // error instead.
                    launchUserProfile(model)
                else
                    showError(getString(R.string.user_interaction_disabled))
            },
            {
                // The next page starts after the people already bound, and is added to that same
                // list. After a first page of 25 and a second of 3, positions 25 to 27 are
                // reported as inserted, in the same UI-thread turn that grew the list, so no
                // layout meets rows not yet reported.
                val offset = people?.size ?: 0
                // Later pages pass a null count, leaving their size to the presenter.
                presenter.retrievePeople(offset, null, { all ->
                    findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyItemRangeInserted(offset, all.size - offset)
                }, {
                    it.message?.let { showError(it) }
                })
            }
        )
        // Replaces any earlier adapter, dropping its bound rows.
        findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter
    }

    private fun launchUserProfile(model: FikiPersonInProximity) {
        // No profile is opened when userId is null.
        model.userId?.toLong()?.let {
            // Launched with the application context rather than the activity.
            FikiApplication.router.launchUserActivity(applicationContext, it)
        }
    }

    private fun updateHeaderView() {
        findViewById<HeaderView>(R.id.headerView).setBackgroundColor(FikiApplication.headerViewBackgroundColor)
        findViewById<HeaderView>(R.id.headerView).setTitleTextColor(FikiApplication.headerViewTextColor)
        findViewById<HeaderView>(R.id.headerView).setButtonTextColor(FikiApplication.peopleSearchTextColor)
        findViewById<HeaderView>(R.id.headerView).bindTitle(getString(R.string.nearby))
        // The compass button is the only caller of onMapReady in this file.
        findViewById<HeaderView>(R.id.headerView).bindLeftButton(0, R.string.fa_compass, false, FikiApplication.fontUtility, { onMapReady() })
        findViewById<HeaderView>(R.id.headerView).bindRightButton(0, R.string.fa_cogs, false, FikiApplication.fontUtility, {
            // The wait dialog is shown after the launch request, while the dashboard starts.
            FikiApplication.router.launchDashboardActivity(this)
            launchWaitDialog(R.string.launching_dashboard)
        })
        findViewById<HeaderView>(R.id.headerView).bindInnerRightButton(0, R.string.fa_edit, false, FikiApplication.fontUtility, {
            // During a fade-out the list stays VISIBLE until the animation ends, so a tap then
            // shows it again instead of hiding it.
            if (findViewById<RecyclerView>(R.id.recyclerView).visibility == View.VISIBLE)
                hideRecyclerView()
            else
                showRecyclerView()
        })
    }

    private fun onMapReady() {
        mapController.prepareMap()
    }

    private fun hideRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            // Fades alpha to 0 over 300 ms and only then sets GONE, so the list keeps its space
            // until the fade completes.
            animate().alpha(0f).setDuration(300).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                }
            })
        }
    }

    private fun showRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            // Visibility is set at the start so the fade from alpha 0 after hideRecyclerView to 1
            // over 300 ms can be seen.
            animate().alpha(1f).setDuration(300).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                }
            })
        }
    }
}
