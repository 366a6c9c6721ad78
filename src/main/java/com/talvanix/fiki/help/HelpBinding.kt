/*
 * Adapts HelpPageType entries to RecyclerView rows. Each row's holder class and layout come from
 * the entry's FikiViewHolderType, and its title and description come from string resources. Taps
 * reach the callback passed in.
 */
package com.talvanix.fiki.help

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talvanix.fiki.R
import com.talvanix.fiki.preferences.FikiViewHolder

class HelpBinding(
	private val context: Context,
	private val callback: (HelpPageType, Any) -> Unit
): RecyclerView.Adapter<FikiViewHolder<HelpPageType>>() {
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FikiViewHolder<HelpPageType> {
		
		val parameterTypes = arrayOf<Class<*>>(View::class.java)
		
		// viewType is looked up as a HelpPageType ordinal, with AccountManagement as the fallback
		// for any value that no entry matches.
		val type = HelpPageType.valueOf(viewType)
		
		val instanceToLoad = type.fikiViewHolderType.instanceToLoad
		
		val view: View =
			LayoutInflater
				.from(parent.context)
				.inflate(type.fikiViewHolderType.layoutResourceId, parent, false)
		
		// Builds the holder reflectively, so every holder class needs a constructor taking exactly
		// one View.
		@Suppress("UNCHECKED_CAST")
		return instanceToLoad
			.getDeclaredConstructor(*parameterTypes)
			.newInstance(view) as FikiViewHolder<HelpPageType>
	}
	
	/**
	 * With 15 entries this yields 13 rows, positions 0 to 12, ending at ProvideFeedback.
	 */
	override fun getItemCount(): Int =
		HelpPageType.values().size - 2//Leaves out the last two entries (the debug section) so they are not displayed
	
	override fun onBindViewHolder(holder: FikiViewHolder<HelpPageType>, position: Int) {
		
		val viewToBeBound: View = holder.itemView
		
		val titleView = viewToBeBound.findViewById<TextView>(R.id.title)
		
		val descriptionView = viewToBeBound.findViewById<TextView>(R.id.description)
		
		// Position indexes the enum directly, so row order is declaration order.
		val type = HelpPageType.values()[position]
		
		val titleText = context.getString(type.titleResourceId)
		
		titleView?.text = titleText
		
		// The description is hidden when there is no resource id or when its text is empty.
		if (type.descriptionResourceId != null) {
			
			val descriptionText = context.getString(requireNotNull(type.descriptionResourceId))
			
			descriptionView?.text = descriptionText
			
			descriptionView?.visibility = if (descriptionText.isNotEmpty()) View.VISIBLE else View.GONE
		}
		else {
			
			descriptionView?.visibility = View.GONE
		}
		
		holder.bind(model = HelpPageType.values()[position], value = 0, callback = callback)
	}
	
	override fun getItemViewType(position: Int): Int {
		
		return HelpPageType.values()[position].fikiViewHolderType.value
	}
}
