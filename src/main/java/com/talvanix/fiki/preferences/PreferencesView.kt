package com.talvanix.fiki.preferences

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater

import com.talvanix.fiki.R
import com.talvanix.fiki.common.FikiPageAdapterExtension
import com.talvanix.fiki.common.FikiViewPresentationMarker

/**
 * View for the preferences screen allowing user to change settings
 *
 * @constructor
 *      Simple getContext-based constructor for View
 *
 * @param context       Context within which the view is running, through which it can
 *                      access the current theme, resources, etc
 * @param attrs         The attributes of the XML tag that is inflating the view
 * @param defStyleAttr  An attribute in the current theme that contains a
 *                      reference to a style resource that supplies default values for
 *                      the view. Can be 0 to not look for defaults.
 *
 */
class PreferencesView : ConstraintLayout,
                        FikiPageAdapterExtension {
    override var callback: ((Any, Any) -> Unit)? = null
    override var presenter: FikiViewPresentationMarker? = null
    override var size: Point? = null
    /**
     * Set only in bind, and only when the presenter is a PreferencesViewPresenter.
     */
    private var viewPresenter: PreferencesViewPresenter? = null
    private var recyclerView: RecyclerView? = null

    /**
     * Default InternalConstructor for PreferencesView
     *
     * @param context   context of calling object
     */
    constructor(context: Context) : super(context) {
        // Inflating with this as root adds the layout's children to this view, so view is this and
        // findViewById searches those children.
        val view = LayoutInflater.from(context).inflate(R.layout.view_preferences, this)
        this.recyclerView = view.findViewById(R.id.recyclerView)

        // use a linear layout manager
        val layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        this.recyclerView?.layoutManager = layoutManager

        // Optimizations
        this.recyclerView?.setHasFixedSize(true)
        // Keeps up to 20 off-screen rows without rebinding; the page has 20 entries, so every row
        // can stay cached.
        this.recyclerView?.setItemViewCacheSize(20)
        this.recyclerView?.isDrawingCacheEnabled = true
        // The list does not pass nested scroll events to an enclosing scrolling parent.
        this.recyclerView?.isNestedScrollingEnabled = false
    }

    /**
     * Default InternalConstructor for PreferencesView
     *
     * @param context   context of calling object
     * @param attrs     custom attributes used by the system
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Same setup as the one-argument constructor; any change must be made in all three.
        val view = LayoutInflater.from(context).inflate(R.layout.view_preferences, this)
        this.recyclerView = view.findViewById(R.id.recyclerView)

        // use a linear layout manager
        val layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        this.recyclerView?.layoutManager = layoutManager

        // Optimizations
        this.recyclerView?.setHasFixedSize(true)
        this.recyclerView?.setItemViewCacheSize(20)
        this.recyclerView?.isDrawingCacheEnabled = true
        this.recyclerView?.isNestedScrollingEnabled = false
    }

    /**
     * Default InternalConstructor for PreferencesView
     *
     * @param context       context of calling object
     * @param attrs         custom attributes used by the system
     * @param defStyleAttr  custom style (if available)
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Same setup as the one-argument constructor; any change must be made in all three.
        val view = LayoutInflater.from(context).inflate(R.layout.view_preferences, this)
        this.recyclerView = view.findViewById(R.id.recyclerView)

        // use a linear layout manager
        val layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        this.recyclerView?.layoutManager = layoutManager

        // Optimizations
        this.recyclerView?.setHasFixedSize(true)
        this.recyclerView?.setItemViewCacheSize(20)
        this.recyclerView?.isDrawingCacheEnabled = true
        this.recyclerView?.isNestedScrollingEnabled = false
    }

    /**
     * Main bind call for the view. Sets view-specific variables and calls on parent method
     * [FikiPageAdapterExtension.bind].
     *
     * @param fikiViewPresenter                                     presenter to be bound to the view.
     * @param size                                                  size of the view.
     * @param initialValue                                          default/initial value of the view.
     * @param callback                                              callback to be executed on view click.
     */
    override fun bind(fikiViewPresenter: FikiViewPresentationMarker?,
                      size: Point?,
                      initialValue: Any?,
                      callback: ((Any, Any) -> Unit)?) {
        // The base bind runs first, then the presenter is narrowed to the preferences type.
        super<FikiPageAdapterExtension>.bind(fikiViewPresenter, size, initialValue, callback)

        // A null or differently typed presenter leaves the previous viewPresenter in place.
        if (fikiViewPresenter is PreferencesViewPresenter) {
            this.viewPresenter = fikiViewPresenter
        }

        // A new adapter is built on every bind. The activity is looked up on each click rather
        // than once at bind time.
        val binding = PreferencesBinding(this.context, this.viewPresenter, { preferencePageType, value ->
            this.getActivity()?.let {
                // Forward confirmations to the activity when it handles them
                this.viewPresenter?.updatePreference(it, preferencePageType, value, object : PreferenceActionConfirmationCallback {
                    override fun confirmFacebookUnlink(onConfirmed: () -> Unit) {
                        // it is the activity. If it does not implement the callback, onConfirmed
                        // is never called and the action does not go ahead.
                        if (it is PreferenceActionConfirmationCallback) {
                            it.confirmFacebookUnlink(onConfirmed)
                        }
                    }

                    override fun confirmFacebookLogout(onConfirmed: () -> Unit) {
                        if (it is PreferenceActionConfirmationCallback) {
                            it.confirmFacebookLogout(onConfirmed)
                        }
                    }

                    override fun confirmInstagramUnlink(onConfirmed: () -> Unit) {
                        if (it is PreferenceActionConfirmationCallback) {
                            it.confirmInstagramUnlink(onConfirmed)
                        }
                    }

                    override fun confirmInstagramLogout(onConfirmed: () -> Unit) {
                        if (it is PreferenceActionConfirmationCallback) {
                            it.confirmInstagramLogout(onConfirmed)
                        }
                    }
                })
            }
        })

        this.recyclerView?.adapter = binding
        // Posted to the main looper so the refresh runs on the UI thread after bind returns.
        Handler(Looper.getMainLooper()).post { this.recyclerView?.adapter?.notifyDataSetChanged() }
    }

    /**
     * Returns the [Activity] associated with the view if the view is [Activity]-aware or null otherwise
     *
     * @return  [Activity] associated with the view if the view is [Activity]-aware or null otherwise
     */
    private fun getActivity(): Activity? {
        // Views can hold a wrapper such as a ContextThemeWrapper, so the chain is walked down to
        // the Activity.
        var context = this.context

        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }

            // An application context, or any non-wrapper base, ends the loop and returns null.
            context = context.baseContext
        }

        return null
    }
}
