/*
 * Shows a paged list of messages that comes from a MessagesViewPresenter. The init block inflates
 * the layout and looks up the list and empty-text views. bind stores the presenter and gives it an
 * onVisibleCallback that fetches messages and then rebuilds the adapter. It also attaches
 * swipe-to-archive to the list. The presenter's list is the single data source for the adapter,
 * the empty-state checks and the paging counts.
 */
package com.talvanix.fiki.dashboard.messages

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
import com.talvanix.fiki.common.FikiPageAdapterExtension
import com.talvanix.fiki.common.FikiViewFlyweight
import com.talvanix.fiki.common.FikiViewPresentationMarker
import com.talvanix.fiki.common.ui.FikiRemovableBinding
import com.talvanix.fiki.common.ui.SwipeToDeleteCallback

class MessagesView : ConstraintLayout, FikiPageAdapterExtension, FikiViewFlyweight {
    override var callback: ((Any, Any) -> Unit)? = null

    override var size: Point? = null

    override var presenter: FikiViewPresentationMarker? = null

    private var viewPresenter: MessagesViewPresenter? = null

    private var recyclerView: RecyclerView? = null

    private var topConstraintLayout: ConstraintLayout? = null

    private var noImagesTextView: TextView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        LayoutInflater.from(context).inflate(R.layout.view_messages, this)

        // A tap on the root sends (0, 0); a tap on an item sends (model, 1), so the second
        // argument tells the two apart.
        rootView.setOnClickListener {
            this@MessagesView.callback?.invoke(0, 0)
        }

        recyclerView = findViewById(R.id.recyclerView)
        topConstraintLayout = findViewById(R.id.topConstraintLayout)
        noImagesTextView = findViewById(R.id.noImagesTextView)
    }

    override fun bind(fikiViewPresenter: FikiViewPresentationMarker?, size: Point?, initialValue: Any?, callback: ((Any, Any) -> Unit)?) {
        super.bind(fikiViewPresenter, size, initialValue, callback)

        if (fikiViewPresenter is MessagesViewPresenter) {
            this.viewPresenter = fikiViewPresenter

            // Only stored here; the fetch starts when the presenter runs this callback, not during
            // bind.
            this.viewPresenter?.onVisibleCallback = {
                showWaitDialog(context, R.string.loading_messages)

                viewPresenter?.retrieveMessages({
                    hideWaitDialog(context)
                    loadAdapter()
                }, {
                    hideWaitDialog(context)
                    // No conversations come back as a failure: the empty list shows its text.
                    loadAdapter()
                    it.message?.let {
                        showMessageIfPossible(context, it)
                    }
                })
            }

            // Runs after onVisibleCallback is set, so the presenter can already trigger the first
            // load from inside it.
            this.viewPresenter?.onBindCallback?.invoke()
        }

        loadRecyclerView(context, recyclerView)

        ItemTouchHelper(object : SwipeToDeleteCallback(context) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // loadAdapter must have installed an adapter before any swipe, because the cast is
                // to a non-null FikiRemovableBinding.
                val binding = recyclerView?.adapter as FikiRemovableBinding<*>
                val position = viewHolder.adapterPosition

                // The archive request and the local removal are not tied together: the row is
                // removed at once and stays removed even when the request fails.
                viewPresenter?.archiveMessagesAtPosition(position, {

                }, {
                    hideWaitDialog(context)
                    it.message?.let {
                        showMessageIfPossible(context, it)
                    }
                })

                binding.apply {
                    removeAt(recyclerView, position)

                    // When the last row is swiped away, the list is hidden and the empty text is
                    // shown.
                    if (list?.size == 0) {
                        noImagesTextView?.visibility = View.VISIBLE
                        recyclerView?.visibility = View.GONE
                    }
                }
            }
        }).attachToRecyclerView(recyclerView)
    }

    internal fun loadAdapter() {
        recyclerView?.adapter = createAdapter()
        refreshRecyclerView(recyclerView)

        // The empty text is hidden first, and only the lambda passed to updateVisibility shows it
        // again.
        noImagesTextView?.visibility = View.GONE

        updateVisibility(viewPresenter?.list?.size, recyclerView) {
            noImagesTextView?.visibility = View.VISIBLE
        }
    }

    /**
     * Yields null while size is unset, which leaves the list without an adapter.
     */
    private fun createAdapter() = size?.let {
        MessagesBinding(context, viewPresenter?.list, {
            retrieveMoreMessage()
        }) { model, _ ->
            callback?.invoke(model, 1)
        }
    }

    private fun retrieveMoreMessage() {
        // Captured before the fetch so the new rows start at the old end: with 20 before and 35
        // after, the call is notifyItemRangeInserted(20, 15).
        val previousSize = viewPresenter?.list?.size ?: 0
        viewPresenter?.retrieveMoreMessages({
            retrieveMoreMessageCallback(previousSize)
        }, { throwable ->
            throwable.message?.let {
                showMessageIfPossible(context, it)
            }
        })
    }

    // Tells the adapter that the next page of messages was appended after the previous end
    private fun retrieveMoreMessageCallback(previousSize: Int) {
        // Posted to the main looper because adapter notifications must run on the UI thread.
        Handler(Looper.getMainLooper()).post {
            // If the list is null after the fetch, the count falls back to 0.
            recyclerView?.adapter?.notifyItemRangeInserted(previousSize, (viewPresenter?.list?.size ?: previousSize) - previousSize)
        }
    }
}
