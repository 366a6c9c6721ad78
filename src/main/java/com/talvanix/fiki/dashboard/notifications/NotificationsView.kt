/*
 * Shows a swipeable list of profile notifications that a NotificationsViewPresenter loads and
 * changes. bind keeps the presenter and gives it an onVisibleCallback that fetches the list behind
 * a wait dialog and then builds the adapter. bind also attaches swipe-to-delete, which asks the
 * presenter to delete a row and removes that row from the adapter. Paging through
 * retrieveMoreNotifications announces only the new rows. A tapped row is updated through the
 * presenter, then reported to callback with 1.
 */
package com.talvanix.fiki.dashboard.notifications

import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiUserProfileNotification
import com.talvanix.fiki.common.FikiPageAdapterExtension
import com.talvanix.fiki.common.FikiViewFlyweight
import com.talvanix.fiki.common.FikiViewPresentationMarker
import com.talvanix.fiki.common.ui.FikiRemovableBinding
import com.talvanix.fiki.common.ui.SwipeToDeleteCallback

class NotificationsView : ConstraintLayout, FikiPageAdapterExtension, FikiViewFlyweight {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    ///////////////////////////////////////////////////////////////////////////
    // properties
    ///////////////////////////////////////////////////////////////////////////
    override var size: Point? = null
    override var callback: ((Any, Any) -> Unit)? = null
    override var presenter: FikiViewPresentationMarker? = null
    internal var viewPresenter: NotificationsViewPresenter? = null
    internal var recyclerView: RecyclerView? = null
    private var topConstraintLayout: ConstraintLayout? = null
    internal var noImagesTextView: TextView? = null

    ///////////////////////////////////////////////////////////////////////////
    // initialization
    ///////////////////////////////////////////////////////////////////////////
    init {
        LayoutInflater.from(context).inflate(R.layout.view_notifications, this)
        // Taps here report (0, 0) to callback, while a selected row sends its model with 1, so the
        // receiver can tell the two apart.
        rootView.setOnClickListener { callback?.invoke(0, 0) }
        recyclerView = findViewById(R.id.recyclerview)
        topConstraintLayout = findViewById(R.id.topConstraintLayout)
        noImagesTextView = findViewById(R.id.noImagesTextView)
    }

    override fun bind(fikiViewPresenter: FikiViewPresentationMarker?, size: Point?, initialValue: Any?, callback: ((Any, Any) -> Unit)?) {
        super<FikiPageAdapterExtension>.bind(fikiViewPresenter, size, initialValue, callback)

        if (fikiViewPresenter is NotificationsViewPresenter) {
            viewPresenter = fikiViewPresenter
            // The callback is only stored here; fetching starts when the presenter invokes it.
            // Both outcomes hide the dialog and rebuild the adapter, so the screen ends up with
            // either rows or the empty text.
            viewPresenter?.onVisibleCallback = {
                showWaitDialog(context, R.string.loading_notifications)
                viewPresenter?.retrieveNotifications(successCallback = {
                    hideWaitDialog(context)
                    loadAdapter()
                }, failureCallback = {
                    hideWaitDialog(context)
                    // No notifications come back as a failure: the empty list shows its text.
                    loadAdapter()
                    it.message?.let { message -> showMessageIfPossible(context, message) }
                })
            }
            viewPresenter?.onBindCallback?.invoke()
        }
        loadRecyclerView(context, recyclerView)

        val swipeHandler = object : SwipeToDeleteCallback(context) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val binding = recyclerView?.adapter as FikiRemovableBinding<*>
                val position = viewHolder.adapterPosition
                // The row is removed from the adapter right after the request is sent, without
                // waiting for the result. On failure a message is shown and the row is not put
                // back.
                viewPresenter?.deleteAtPosition(position, successCallback = {}, failureCallback = {
                    hideWaitDialog(context)
                    it.message?.let { message -> showMessageIfPossible(context, message) }
                })
                binding.removeAt(recyclerView, position)
                val listSize = binding.list?.size
                // If the binding has no list, listSize is null rather than 0, so the empty text is
                // not shown.
                if (listSize == 0) {
                    noImagesTextView?.visibility = View.VISIBLE
                    recyclerView?.visibility = View.GONE
                }
            }
        }
        val touchHelper = ItemTouchHelper(swipeHandler)
        touchHelper.attachToRecyclerView(recyclerView)
    }

    ///////////////////////////////////////////////////////////////////////////
    // view functions
    ///////////////////////////////////////////////////////////////////////////
    internal fun loadAdapter() {
        // createAdapter returns null until size is set, and then this line clears any adapter
        // already in place.
        recyclerView?.adapter = createAdapter()
        refreshRecyclerView(recyclerView)

        // hide the no images view until the list size is known
        noImagesTextView?.visibility = View.GONE

        val size = viewPresenter?.list?.size
        // updateVisibility decides from the presenter's list size. The lambda is the only thing
        // that shows the empty text again after it was hidden above.
        updateVisibility(size, recyclerView, {
            noImagesTextView?.visibility = View.VISIBLE
        })
    }

    private fun createAdapter(): NotificationsBinding? {
        return size?.run {
            // The third argument is called when the list wants its next page. The fourth ignores
            // its second parameter and passes only the model on.
            NotificationsBinding(context, viewPresenter?.list, { retrieveMoreNotifications() }, { model, _ ->
                onNotificationSelected(model)
            })
        }
    }

    private fun onNotificationSelected(model: FikiUserProfileNotification) {
        // The view's callback fires only after the presenter reports a successful update.
        viewPresenter?.update(model, successCallback = {
            callback?.invoke(model, 1)
        }, failureCallback = {
            it.message?.let { message -> showMessageIfPossible(context, message) }
        })
    }

    private fun retrieveMoreNotifications() {
        // The size is taken before the request so the callback knows where the new rows begin. It
        // is 0 when there is no list yet.
        val previousSize = viewPresenter?.list?.size ?: 0
        viewPresenter?.retrieveMoreNotifications(successCallback = {
            retrieveMoreNotificationsCallback(previousSize)
        }, failureCallback = {
            it.message?.let { message -> showMessageIfPossible(context, message) }
        })
    }

    private fun retrieveMoreNotificationsCallback(previousSize: Int) {
        // Posting to the main looper makes the adapter notification run on the main thread,
        // whichever thread the presenter calls back on. If the list has become null by then, the
        // count works out to 0.
        Handler(Looper.getMainLooper()).post {
            // The range is the rows the page added after the old end: with 50 rows shown and 10
            // added, positions 50 to 59 are announced.
            recyclerView?.adapter?.notifyItemRangeInserted(previousSize, (viewPresenter?.list?.size ?: previousSize) - previousSize)
        }
    }
}
