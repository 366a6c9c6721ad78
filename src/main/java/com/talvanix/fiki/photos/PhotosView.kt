/*
 * Shows a photo grid for one of three sources (Facebook, Instagram and online) and switches the
 * RecyclerView adapter when a source button is pressed. The constructors inflate the layout and
 * wire the buttons. bind then stores the presenter and hooks its callbacks to reloads and wait
 * dialogs. Each button handler sets the presenter's selectedSource and clears that source's list.
 * It logs in if needed, fetches, and then installs the matching binding adapter and updates the
 * empty-state text. Until bind receives a PhotosViewPresenter, every presenter call is skipped by
 * the safe calls.
 */
package com.talvanix.fiki.photos

import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.talvanix.fiki.R
import com.talvanix.fiki.common.BaseActivity
import com.talvanix.fiki.common.FikiPageAdapterExtension
import com.talvanix.fiki.common.FikiViewFlyweight
import com.talvanix.fiki.common.FikiViewPresentationMarker
import com.talvanix.fiki.startup.StartupViewAbstractPresenter

/**
 * The three constructors run identical setup, so any change to one must be repeated in the other
 * two.
 */
class PhotosView
    : ConstraintLayout,
      PhotosVisual,
      FikiPageAdapterExtension,
      FikiViewFlyweight {

    constructor(context: Context) : super(context) {
        // Inflating with this as the root attaches the layout's children here, which is what lets
        // the findViewById calls below resolve them.
        LayoutInflater.from(context).inflate(R.layout.view_photo_gallery, this)
        facebookButton = findViewById(R.id.facebookButton)
        instagramButton = findViewById(R.id.instagramButton)
        onlineButton = findViewById(R.id.onlineButton)
        recyclerView = findViewById(R.id.recyclerView)
        topConstraintLayout = findViewById(R.id.topConstraintLayout)
        noInfoTextView = findViewById(R.id.noInfoTextView)

        // The listeners call through viewPresenter?., so Facebook and Instagram presses made
        // before bind change no presenter state.
        facebookButton?.setOnClickListener({ onFacebookButtonPressed() })
        instagramButton?.setOnClickListener({ onInstagramButtonPressed() })
        onlineButton?.setOnClickListener({ onOnlineButtonPressed() })
    }

    // Same inflation, lookups and listeners as the single-argument constructor.
    constructor(context: Context, attrs: AttributeSet?)
        : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_photo_gallery, this)
        facebookButton = findViewById(R.id.facebookButton)
        instagramButton = findViewById(R.id.instagramButton)
        onlineButton = findViewById(R.id.onlineButton)
        recyclerView = findViewById(R.id.recyclerView)
        topConstraintLayout = findViewById(R.id.topConstraintLayout)
        noInfoTextView = findViewById(R.id.noInfoTextView)

        facebookButton?.setOnClickListener({ onFacebookButtonPressed() })
        instagramButton?.setOnClickListener({ onInstagramButtonPressed() })
        onlineButton?.setOnClickListener({ onOnlineButtonPressed() })
    }

    // Same setup again; only the super call differs.
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
        : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_photo_gallery, this)
        facebookButton = findViewById(R.id.facebookButton)
        instagramButton = findViewById(R.id.instagramButton)
        onlineButton = findViewById(R.id.onlineButton)
        recyclerView = findViewById(R.id.recyclerView)
        topConstraintLayout = findViewById(R.id.topConstraintLayout)
        noInfoTextView = findViewById(R.id.noInfoTextView)

        facebookButton?.setOnClickListener({ onFacebookButtonPressed() })
        instagramButton?.setOnClickListener({ onInstagramButtonPressed() })
        onlineButton?.setOnClickListener({ onOnlineButtonPressed() })
    }

    override var presenter: FikiViewPresentationMarker? = null

    // Passed as the first argument to every photo binding; while it is null, each load method
    // assigns a null adapter.
    override var size: Point? = null
    override var callback: ((Any, Any) -> Unit)? = null

    override fun bind(fikiViewPresenter: FikiViewPresentationMarker?,
                      size: Point?,
                      initialValue: Any?,
                      callback: ((Any, Any) -> Unit)?) {
        // The explicit qualifier runs FikiPageAdapterExtension's implementation of bind before the
        // photo-specific wiring.
        super<FikiPageAdapterExtension>.bind(fikiViewPresenter, size, initialValue, callback)

        fikiViewPresenter?.let {
            if (fikiViewPresenter is PhotosViewPresenter) {
                viewPresenter = fikiViewPresenter

                // Each call to onVisibleCallback refetches online images and resets selectedSource
                // to Online, whichever source was showing.
                viewPresenter?.onVisibleCallback = { onOnlineButtonPressed() }
                viewPresenter?.waitCallback = {
                    showWaitDialog(
                        context,
                        R.string.uploading_image_please_wait
                    )
                }
                // Rebuilds the online adapter from the current onlineImages without refetching
                // them.
                viewPresenter?.screenshotCallback = { loadOnlineImagesAdapter() }

                (viewPresenter as? PhotosPresentation)?.let {
                    // Installed only when the presenter also implements PhotosPresentation; the
                    // callback closes the wait dialog and redraws the grid.
                    it.onNotifyDataSetChangedCallback = {
                        hideWaitDialog(context)
                        notifyDataSetChanged(recyclerView)
                    }
                }
            }
            // A separate check, so a presenter of both types gets both the callbacks and the
            // button font.
            if (fikiViewPresenter is StartupViewAbstractPresenter) {
                fikiViewPresenter.setFontAwesome(facebookButton, context)
                fikiViewPresenter.setFontAwesome(instagramButton, context)
                fikiViewPresenter.setFontAwesome(onlineButton, context)
            }
            // Runs for any non-null presenter, even one matching neither type check above.
            loadRecyclerView(context, recyclerView, 3)
        }
    }

    // Set only by bind; while null, the handlers below do nothing through it.
    var viewPresenter: PhotosViewPresenter? = null
    private var facebookButton: Button? = null
    private var instagramButton: Button? = null
    private var onlineButton: Button? = null
    var recyclerView: RecyclerView? = null
    private var topConstraintLayout: ConstraintLayout? = null
    private var noInfoTextView: TextView? = null

    // Clearing facebookImages before fetching means the adapter later sees only newly retrieved
    // images. An already authenticated user fetches with startSearch true, while a fresh login
    // fetches with false.
    fun onFacebookButtonPressed() {
        viewPresenter?.selectedSource = PhotoSourceType.Facebook
        viewPresenter?.facebookImages?.clear()

        if (viewPresenter?.isAuthenticatedViaFacebook == true) {
            retrieveImagesFromFacebook(true)
        } else {
            viewPresenter?.loginViaFacebook(getActivity(context),
                                            successCallback = {
                                                retrieveImagesFromFacebook(false)
                                            }, failureCallback = { t ->
                showErrorForThrowable(context, t)
            })
        }
    }

    // Both callers pass startSearch explicitly. The wait dialog stays up until the presenter runs
    // the completion lambda, which also installs the Facebook adapter.
    private fun retrieveImagesFromFacebook(startSearch: Boolean = false) {
        showWaitDialog(context, R.string.loading_images_from_facebook)
        viewPresenter?.retrieveImagesFromFacebook(startSearch, {
            hideWaitDialog(context)
            loadFacebookImagesAdapter()
        })
    }

    // The login branch passes no success callback, so this view fetches nothing after the login. A
    // login failure is shown only when the throwable has a message.
    fun onInstagramButtonPressed() {
        viewPresenter?.selectedSource = PhotoSourceType.Instagram
        viewPresenter?.instagramImages?.clear()

        if (viewPresenter?.isAuthenticatedViaInstagram == true) {
            showWaitDialog(context, R.string.loading_images_from_instagram)
            viewPresenter?.retrieveImagesFromInstagram({
                hideWaitDialog(context)
                loadInstagramImagesAdapter()
            })
        } else {
            viewPresenter?.loginViaInstagram(
                    getActivity(context),
                    failureCallback = { t ->
                        t.message?.let { message ->
                            showMessageIfPossible(context, message)
                        }
                    }
            )
        }
    }

    // The dialog is shown before the presenter is checked. On failure the adapter is still
    // installed over the cleared list, and 0 is passed as the count whatever the list holds.
    fun onOnlineButtonPressed() {
        showWaitDialog(context, R.string.loading_online_images)
        viewPresenter?.onlineImages?.clear()
        viewPresenter?.selectedSource = PhotoSourceType.Online
        viewPresenter?.retrieveImagesFromFiki(0, successCallback = {
            hideWaitDialog(context)
            loadOnlineImagesAdapter()
        }, failureCallback = { t ->
            hideWaitDialog(context)
            loadOnlineImagesAdapter()
            updateVisibility(0)
            t.message?.let { message ->
                showMessageIfPossible(context, message)
            }
        })
    }

    // The end-of-list lambda fetches a further batch and announces only the appended rows, so
    // existing rows are not rebound.
    private fun loadFacebookImagesAdapter() {
        recyclerView?.adapter = size?.let {
            FacebookPhotosBinding(
                it,
                viewPresenter?.facebookImages,
                endOfListCallback = {
                    // The rows a further page added are announced.
                    val previousSize =
                        (viewPresenter?.facebookImages?.size ?: 0)
                    viewPresenter?.retrieveImagesFromFacebook(
                        startSearch = false,
                        imagesRetrievedCallback = {
                            Handler(Looper.getMainLooper()).post({
                                // previousSize is captured before the request, so the range starts
                                // at the old end. With 50 images and 10 more it notifies items 50
                                // to 59. Posting to the main looper keeps the adapter update on the
                                // UI thread, whatever thread runs imagesRetrievedCallback.
                                this@PhotosView.recyclerView?.adapter?.notifyItemRangeInserted(
                                        previousSize,
                                        (viewPresenter?.facebookImages?.size ?: 0) - previousSize
                                )
                            })
                        }
                    )
                },
                callback = { model, _ ->
                    if (model.selected) {
                        // Tapping an already selected image deletes it. The grid is redrawn only
                        // on success; on failure the error is shown.
                        showWaitDialog(
                            context,
                            R.string.deleting_image_please_wait
                        )
                        viewPresenter?.deleteFacebookImage(model, successCallback = {
                            hideWaitDialog(context)
                            notifyDataSetChanged(recyclerView)
                        }, failureCallback = { t ->
                            hideWaitDialog(context)
                            showErrorForThrowable(context, t)
                        })
                    } else {
                        // Both casts require context to be a BaseActivity, otherwise they throw
                        // ClassCastException. The upload reports progress through the activity's
                        // progressCallback and opens its wait state through waitCallback, not
                        // showWaitDialog.
                        val progressCallback: (Int) -> Unit =
                            (context as BaseActivity).progressCallback
                        (context as BaseActivity).waitCallback.invoke()
                        viewPresenter?.onFacebookImageSelected(
                                model,
                                progressCallback = progressCallback,
                                successCallback = {
                                    hideWaitDialog(context)
                                    notifyDataSetChanged(recyclerView)
                                },
                                failureCallback = { t ->
                                    hideWaitDialog(context)
                                    t.message?.let { message ->
                                        showMessageIfPossible(
                                                context,
                                                message
                                        )
                                    }
                                }
                        )
                    }
                })
        }
        // The count passed on is taken after the adapter swap; a null list passes null.
        refreshRecyclerView(recyclerView)
        updateVisibility(viewPresenter?.facebookImages?.size)
    }

    // The end-of-list callback is empty, so Instagram results never load a further page. Every tap
    // shows the wait dialog and calls onInstagramImageSelected, whether or not the model is
    // selected.
    private fun loadInstagramImagesAdapter() {
        recyclerView?.adapter = size?.let {
            InstagramPhotosBinding(
                it,
                viewPresenter?.instagramImages,
                endOfListCallback = { },
                callback = { model, _ ->
                    showWaitDialog(
                            context,
                            R.string.deleting_image_please_wait
                    )
                    viewPresenter?.onInstagramImageSelected(
                            model,
                            successCallback = {
                                hideWaitDialog(context)
                                notifyDataSetChanged(recyclerView)
                            },
                            failureCallback = { t ->
                                hideWaitDialog(context)
                                showErrorForThrowable(context, t)
                            }
                    )
                })
        }
        refreshRecyclerView(recyclerView)
        updateVisibility(
                viewPresenter?.instagramImages?.size
        )
    }

    // The cast to PhotosPresentation? throws if the presenter is non-null but does not implement
    // it. Paging is delegated to getEndOfOnlineImagesCallback, which shows failure messages only
    // when present. Taps call onOnlineImageSelected with no dialog.
    private fun loadOnlineImagesAdapter() {
        recyclerView?.adapter = size?.let {
                OnlinePhotosBinding(
                        it,
                        viewPresenter?.onlineImages,
                        getEndOfOnlineImagesCallback(
                                viewPresenter as PhotosPresentation?, recyclerView,
                                { t ->
                                    t.message?.let { message ->
                                        showMessageIfPossible(
                                                context,
                                                message
                                        )
                                    }
                                })
                    ) { model, _ ->
                        viewPresenter?.onOnlineImageSelected(model)
                    }
        }
        refreshRecyclerView(recyclerView)
        updateVisibility(
                viewPresenter?.onlineImages?.size
            )
    }

    // The no-info text is hidden first. The overload gets a lambda that makes it visible again, so
    // the text stays hidden unless that overload invokes the lambda.
    private fun updateVisibility(size: Int?) {
        noInfoTextView?.visibility = View.GONE
        updateVisibility(size, recyclerView, {
            noInfoTextView?.visibility = View.VISIBLE
        })
    }

}
