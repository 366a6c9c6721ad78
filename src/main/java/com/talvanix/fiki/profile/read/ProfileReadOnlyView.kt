package com.talvanix.fiki.profile.read

import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.common.BaseActivity
import com.talvanix.fiki.common.ConfMediaType
import com.talvanix.fiki.common.FikiBoolean
import com.talvanix.fiki.common.FikiPageAdapterExtension
import com.talvanix.fiki.common.FikiViewFlyweight
import com.talvanix.fiki.common.FikiViewPresentationMarker
import com.talvanix.fiki.photos.OnlinePhotosBinding
import com.talvanix.fiki.user.UserProfilePresenter
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * The layout view as shown when a user is reading another's profile.
 */
class ProfileReadOnlyView : ConstraintLayout,
        FikiPageAdapterExtension,
        FikiViewFlyweight {

    /**
     * Creates a view with a given context.
     */
    constructor(context: Context) : super(context)

    /**
     * Creates a view with a given context and attribute set.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Creates a view with a given context, attribute set, and style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The presenter (type of activity data) used in this view.
     */
    override var presenter: FikiViewPresentationMarker? = null

    /**
     * The viewport dimensions of any containing activity.
     */
    override var size: Point? = null

    /**
     * The callback to use when communicating back with the driving activity.
     */
    override var callback: ((Any, Any) -> Unit)? = null

    /**
     * The presentation header relative to the generated derivative of this view.
     */
    internal var viewPresenter: UserProfilePresenter? = null

    /**
     * Holds the profile image view reference.
     */
    private var profileImageView: ImageView? = null
    private var videoView: VideoView? = null

    /**
     * Holds the full name text reference.
     */
    private var fullNameTextView: TextView? = null

    /**
     * Holds the photos button reference.
     */
    private var photosButton: Button? = null

    /**
     * Holds the biography button reference.
     */
    private var biographyButton: Button? = null

    /**
     * Holds the communicate button reference.
     */
    private var messageButton: Button? = null

    /**
     * Holds the reference to the like button reference.
     */
    private var likeButton: Button? = null

    /**
     * Holds the reference to the dislike button reference.
     */
    private var dislikeButton: Button? = null

    /**
     * Holds and manages the interaction state of the online images viewer.
     */
    internal var recyclerView: RecyclerView? = null

    /**
     *  Holds the no images text reference.
     */
    private var noImagesTextView: TextView? = null

    /**
     * Holds the biography text reference.
     */
    private var biographyTextView: TextView? = null

    /**
     * The callback from the driving activity to invoke when user messages are being created.
     */
    private var messageSelectedCallback: (() -> Unit)? = null

    /**
     * The callback from the driving activity to invoke when user likes are being created.
     */
    private var likeSelectedCallback: ((() -> Unit) -> Unit)? = null

    /**
     * The callback from the driving activity to invoke when user dislikes are being created.
     */
    private var dislikeSelectedCallback: ((() -> Unit) -> Unit)? = null

    /**
     * Inflates the layout, looks up the child views and wires the button listeners.
     */
    init {
        // The layout must be inflated before the child lookups below, which search it.
        LayoutInflater.from(context).inflate(R.layout.view_profile_read_only, this)

        profileImageView = findViewById<ImageView>(R.id.profileImageView)
        videoView = findViewById<VideoView>(R.id.videoView)
        fullNameTextView = findViewById<TextView>(R.id.fullNameTextView)
        photosButton = findViewById<Button>(R.id.photosButton)
        biographyButton = findViewById<Button>(R.id.biographyButton)
        messageButton = findViewById<Button>(R.id.messageButton)
        likeButton = findViewById(R.id.likeButton)
        dislikeButton = findViewById(R.id.dislikeButton)
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        noImagesTextView = findViewById<TextView>(R.id.noImagesTextView)
        biographyTextView = findViewById<TextView>(R.id.biographyTextView)

        // Listeners read the feedback callbacks when clicked, so bindFeedbackCallbacks may be
        // called after this.
        photosButton?.setOnClickListener { onPhotosSelected() }
        biographyButton?.setOnClickListener { onBiographySelected() }
        messageButton?.setOnClickListener { onMessageSelected() }
        likeButton?.setOnClickListener { onLikeUserSelected() }
        dislikeButton?.setOnClickListener { onDislikeUserSelected() }

        // Rating and messaging stay hidden until the activity enables them.
        enableRating(false)
        enableMessaging(false)
    }

    /**
     * Enables the rating icons based on a common predicate.
     *
     * @param isRatingEnabled Whether ratings should be viewable.
     */
    fun enableRating(isRatingEnabled: Boolean) {
        likeButton?.setVisibility(if (isRatingEnabled) View.VISIBLE else View.GONE)
        dislikeButton?.setVisibility(if (isRatingEnabled) View.VISIBLE else View.GONE)
    }

    /**
     * Enables the messaging icon based on a common predicate.
     *
     * @param isMessagingEnabled Whether message sending should be viewable.
     */
    fun enableMessaging(isMessagingEnabled: Boolean) {
        messageButton?.setVisibility(if (isMessagingEnabled) View.VISIBLE else View.GONE)
    }

    /**
     * Handles any binding actions required to present the feedback details.
     *
     * @param fikiViewPresenter The relative view presenter (or header object) of the activity
     * @param size The maximum allowed size that can be rendered in.
     * @param initialValue The general rendering mode to start with
     * @param callback The callback to use when communicating with the driving activity.
     */
    override fun bind(
            fikiViewPresenter: FikiViewPresentationMarker?,
            size: Point?,
            initialValue: Any?,
            callback: ((Any, Any) -> Unit)?
    ) {
        super.bind(fikiViewPresenter, size, initialValue, callback)

        // Only a UserProfilePresenter is kept. Any other type leaves viewPresenter as it was.
        if (fikiViewPresenter is UserProfilePresenter) {
            viewPresenter = fikiViewPresenter

            // Hides the loading dialog and refreshes the list whenever the presenter reports new
            // data.
            viewPresenter?.onNotifyDataSetChangedCallback = {
                hideWaitDialog(context)
                notifyDataSetChanged(recyclerView)
            }

            // The profile is fetched only once the presenter reports the view is visible, not
            // during bind.
            viewPresenter?.onVisibleCallback = {
                onViewIsVisible()
            }
        }

        // Binding always starts on the biography tab.
        onBiographySelected()
        loadRecyclerView(context, recyclerView, 3)
        biographyTextView?.setText(viewPresenter?.getBiography())
        fullNameTextView?.setText(viewPresenter?.getUserName())
        messageButton?.setVisibility(View.GONE)
        likeButton?.setVisibility(View.GONE)
        dislikeButton?.setVisibility(View.GONE)

        viewPresenter?.onBindCallback?.invoke()
    }

    /**
     * Invoked when this view is visible to the driving activity.
     */
    private fun onViewIsVisible() {
        // The dialog is hidden on both success and failure.
        showWaitDialog(context, R.string.loading_profile)

        viewPresenter?.getUserProfile(null,
                { _ ->
                    hideWaitDialog(context)
                    biographyTextView?.setText(viewPresenter?.getBiography())
                    fullNameTextView?.setText(viewPresenter?.getUserName())
                    loadProfileImage()
                    // After a reload the view returns to the biography tab.
                    onBiographySelected()
                },
                { t ->
                    hideWaitDialog(context)
                    // A failure without a message only hides the dialog.
                    t.message?.let { showMessageIfPossible(context, it) }
                }
        )
    }

    /**
     * Invoke to assign feedback related callbacks.
     *
     * @param messageSelectedCallback The callback when a user message is attempting to be sent.
     * @param likeSelectedCallback The callback when a user like is attempting to be sent.
     * @param dislikeSelectedCallback The callback when a user dislike is attempting to be sent.
     */
    fun bindFeedbackCallbacks(
            messageSelectedCallback: () -> Unit,
            likeSelectedCallback: (() -> Unit) -> Unit,
            dislikeSelectedCallback: (() -> Unit) -> Unit
    ) {
        // A later call replaces the earlier callbacks.
        this.messageSelectedCallback = messageSelectedCallback
        this.likeSelectedCallback = likeSelectedCallback
        this.dislikeSelectedCallback = dislikeSelectedCallback
    }

    /**
     * Handles when a user has selected the photos button.
     */
    internal fun onPhotosSelected() {
        showWaitDialog(context, R.string.loading_online_images)
        // The biography is hidden while images load, and the list or empty label takes its place.
        biographyTextView?.visibility = View.GONE
        // Both outcomes rebuild the adapter from the images held, so a failed first page still
        // reaches the empty label check.
        viewPresenter?.retrieveImagesFromFiki(0,
                { hideWaitDialog(context); loadOnlineImagesAdapter() },
                { hideWaitDialog(context); loadOnlineImagesAdapter() }
        )
    }

    /**
     * Handles when a user has selected the biography button.
     */
    internal fun onBiographySelected() {
        // Both the list and the empty label are hidden, so only the biography shows.
        recyclerView?.visibility = View.GONE
        noImagesTextView?.visibility = View.GONE
        biographyTextView?.visibility = View.VISIBLE
    }

    /**
     * Handles when a user has selected the communicate button.
     */
    internal fun onMessageSelected() {
        messageSelectedCallback?.invoke()
    }

    /**
     * Handles when a user has selected the dislike button.
     */
    internal fun onDislikeUserSelected() {
        // The view only passes a way to redraw the buttons. The art changes only if the activity
        // calls it.
        dislikeSelectedCallback?.invoke({ updateRatingsUiState(FikiBoolean.False) })
    }

    /**
     * Handles when a user has selected the like button.
     */
    internal fun onLikeUserSelected() {
        // As with dislike, the selected state is drawn only when the activity calls the passed
        // function.
        likeSelectedCallback?.invoke({ updateRatingsUiState(FikiBoolean.True) })
    }

    /**
     * Allows re-rendering the state of the like and dislike buttons.
     *
     * @param isLiked The like status to viewport.
     */
    fun updateRatingsUiState(isLiked: FikiBoolean) {
        // A value other than True or False leaves both buttons showing their unselected art.
        val liked = if (isLiked == FikiBoolean.True) R.mipmap.thumbs_up_selected else R.mipmap.thumbs_up
        val disliked = if (isLiked == FikiBoolean.False) R.mipmap.thumbs_down_selected else R.mipmap.thumbs_down
        val likedDrawable = context.getDrawable(liked)
        val dislikedDrawable = context.getDrawable(disliked)

        likeButton?.setBackground(likedDrawable)
        dislikeButton?.setBackground(dislikedDrawable)
    }

    /**
     * Loads the designated profile media into either the image view or the video view,
     * falling back to the default image when the media type is unknown.
     */
    fun loadProfileImage() {
        val mediaType = viewPresenter?.getProfileMedia()?.mediaId
        val videoType = ConfMediaType.Video.value

        // The video type is checked before the image type. A null media id skips both and falls
        // through to the default image.
        if (mediaType != null && mediaType == videoType) {
            profileImageView?.setVisibility(View.GONE)
            videoView?.setVisibility(View.VISIBLE)
            onReceivedVideo(viewPresenter?.getProfileMedia())
            return
        }

        val imageType = ConfMediaType.Image.value

        if (mediaType != null && mediaType == imageType) {
            profileImageView?.setVisibility(View.VISIBLE)
            videoView?.setVisibility(View.GONE)
            onReceivedImage(viewPresenter?.getProfileMedia())
            return
        }

        // This is reached for a null or unrecognised media type.
        profileImageView?.setVisibility(View.VISIBLE)
        videoView?.setVisibility(View.GONE)
        loadDefaultImage()
    }

    /**
     * Plays the user's profile video in a loop.
     *
     * @param fikiUserMedia The profile media to play.
     */
    private fun onReceivedVideo(fikiUserMedia: FikiUserMedia?) {
        val mediaController = MediaController(context)
        mediaController.setAnchorView(videoView)

        videoView?.setMediaController(null)
        // Looping is set once the player is prepared, because the player is only handed over then.
        videoView?.setOnPreparedListener { player -> player.setLooping(true) }
        // The stored media path is relative and is turned into an absolute one before parsing.
        videoView?.setVideoURI(Uri.parse(FikiApplication.fikiAdapter.fromRelativeToAbsolutePath(fikiUserMedia?.mediaUrl)))
        videoView?.start()
        // A tap forwards the media to the presenter. Nothing happens when the media is null.
        videoView?.setOnClickListener {
            fikiUserMedia?.let {
                viewPresenter?.onSelectionCallback?.invoke(it)
            }
        }
    }

    /**
     * Loads the user's profile image, falling back to the default image on failure.
     *
     * @param fikiUserMedia The profile media to show.
     */
    private fun onReceivedImage(fikiUserMedia: FikiUserMedia?) {
        // With no media or no image view, nothing is loaded and the view keeps whatever it showed
        // before.
        fikiUserMedia?.let { media ->
            profileImageView?.let {
                Picasso.get().load(FikiApplication.fikiAdapter.fromRelativeToAbsolutePath(media.mediaUrl))
                        .placeholder(R.drawable.com_facebook_profile_picture_blank_square)
                        .into(it, object : Callback {
                            // The click listener is attached only after a successful load, so the
                            // placeholder never forwards a selection.
                            override fun onSuccess() {
                                it.setOnClickListener {
                                    viewPresenter?.onSelectionCallback?.invoke(media)
                                }
                            }

                            // On failure the placeholder is replaced with the blank default image.
                            override fun onError(e: Exception) {
                                loadDefaultImage()
                            }
                        })
            }
        }
    }

    /**
     * Shows the blank placeholder as the profile image.
     */
    internal fun loadDefaultImage() {
        profileImageView?.let {
            it.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.com_facebook_profile_picture_blank_square))
        }
    }

    /**
     * Loads the online media relative to the profile user.
     */
    private fun loadOnlineImagesAdapter() {
        // The next page starts at the number of images already held, read when the end of the list
        // asks for more.
        val loadMore: () -> Unit = {
            val start = viewPresenter?.onlineImages?.size
            viewPresenter?.retrieveImagesFromFiki(start,
                    { images ->
                        // The adapter is told on the UI thread, where the request answers, in the
                        // same turn that grew the list, so no layout meets rows not yet announced.
                        if (start != null) {
                            // The rows this page added are announced, starting at the count taken
                            // before the request. For example, with 50 images held and a page of
                            // 3, rows 50 to 52 are announced. When the count was null, no change
                            // is announced.
                            recyclerView?.adapter?.notifyItemRangeInserted(start, images.size - start)
                        }
                    },
                    { t ->
                        t.message?.let {
                            (context as BaseActivity).showError(it)
                        }
                    }
            )
        }

        // Without a bound size no adapter is built, and the line below leaves the list with no
        // adapter.
        val adapter = size?.let {
            OnlinePhotosBinding(
                    it,
                    viewPresenter?.onlineImages,
                    loadMore,
                    { model, _ ->
                        viewPresenter?.onSelectionCallback?.invoke(model)
                    }
            )
        }

        this.recyclerView?.adapter = adapter
        refreshRecyclerView(recyclerView)
        updateVisibility(viewPresenter?.onlineImages?.size)
    }

    /**
     * Based on adapter contents we either show or hide the empty list label.
     *
     * @param size Zero or more submitted photos to show.
     */
    private fun updateVisibility(size: Int?) {
        noImagesTextView?.visibility = View.GONE
        recyclerView?.visibility = View.VISIBLE

        // The lambda switches to the empty label. The reset above keeps an earlier empty state
        // from sticking once images exist.
        updateVisibility(size, recyclerView,
                {
                    noImagesTextView?.visibility = View.VISIBLE
                    recyclerView?.visibility = View.GONE
                })
    }
}
