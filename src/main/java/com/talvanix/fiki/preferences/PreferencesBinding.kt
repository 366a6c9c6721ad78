package com.talvanix.fiki.preferences

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.talvanix.fiki.R
import com.talvanix.fiki.common.ui.FikiViewHolderType

/**
 * Adapter for the Settings Page
 *
 * @constructor
 *      Default property initialization
 *
 * @param callback                  Callback event to execute on view click
 *
 */
class PreferencesBinding(private val context: Context,
                         private val preferencesViewPresenter: PreferencesViewPresenter?,
                         private val callback: ((PreferencesPageType, Any) -> Unit)) : RecyclerView.Adapter<FikiViewHolder<PreferencesPageType>>() {
    /**
     * Method inherited from [RecyclerView.Adapter]
     *
     * Initialize the [RecyclerView.ViewHolder] and hold onto it (for repeated rebind)
     *
     * [RecyclerView.ViewHolder] is determined by the value of an entry in [PreferencesPageType]
     *
     * @param parent    parent view for the current rebind
     * @param viewType  type of the view (i.e. view holder)
     *
     * @see [onBindViewHolder]
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FikiViewHolder<PreferencesPageType> {
        // viewType is the value returned by getItemViewType, so this maps it back to the same
        // holder type.
        val viewholderType = FikiViewHolderType.valueOf(viewType)
        // A missing View constructor makes getDeclaredConstructor throw NoSuchMethodException.
        val constructor = viewholderType.instanceToLoad
            .getDeclaredConstructor(View::class.java)
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the view itself; parent is still
        // passed so layout params resolve.
        val view =  inflater.inflate(viewholderType.layoutResourceId, parent, false)

        return constructor.newInstance(view) as FikiViewHolder<PreferencesPageType>
    }

    /**
     * Method inherited from [RecyclerView.Adapter]
     *
     * Get the total count of view holders = number of items in the [PreferencesPageType] enum
     */
    override fun getItemCount(): Int = PreferencesPageType.values().size

    /**
     * Method inherited from [RecyclerView.Adapter]
     *
     * Call [FikiViewholding.bind] for each view holder
     *
     * @param holder    This is given to the adapter by the Android system
     * @param position  Position of the view holder in the item range.
     *                  Use this position to determine how and which data to bind to the view.
     *
     * @see [FikiViewholding.bind]
     */
    override fun onBindViewHolder(holder: FikiViewHolder<PreferencesPageType>, position: Int) {
        val itemView = holder.itemView
        val titleView: TextView? = itemView.findViewById(R.id.title)
        val descriptionView: TextView? = itemView.findViewById(R.id.description)
        // Position indexes values() directly, so row order is declaration order; getItemCount
        // keeps position within range.
        val preferencePageType = PreferencesPageType.values()[position]
        val title = this.context.getString(preferencePageType.titleResourceId)
        titleView?.text = title
        preferencePageType.descriptionResourceId?.let { descriptionResourceId ->
            val description = this.context.getString(descriptionResourceId)
            descriptionView?.text = description
            // A description resolving to an empty string hides the view instead of leaving a blank
            // line.
            descriptionView?.visibility = if (description.isNotEmpty()) View.VISIBLE else View.GONE
        } ?: run {
            descriptionView?.visibility = View.GONE
        }

        val type = PreferencesPageType.valueOf(position)

        // With no presenter, or a null preference for this type, bind is skipped and no click
        // listener is set by this call.
        this.preferencesViewPresenter?.getPreference(type)?.let {
            holder.bind(type, it, this.callback)
        }

    }

    /**
     * Method inherited from [RecyclerView.Adapter]
     */
    override fun getItemViewType(position: Int): Int {
        return PreferencesPageType.values()[position].fikiViewHolderType.value
    }
}
