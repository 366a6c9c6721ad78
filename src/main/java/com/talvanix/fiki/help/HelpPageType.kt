/*
 * Lists every help screen row in display order, each with a title string, an optional description
 * string and the holder type that draws it. Category entries carry a null description and head the
 * entries that follow them. The order matters: HelpBinding indexes rows by ordinal and drops the
 * last two entries.
 */
package com.talvanix.fiki.help

import com.talvanix.fiki.R
import com.talvanix.fiki.common.ui.FikiViewHolderType

enum class HelpPageType(val titleResourceId: Int, val descriptionResourceId: Int?, val fikiViewHolderType: FikiViewHolderType) {
	
	//App Information
	AppInfo(R.string.app_information, null, FikiViewHolderType.Category),
	BuildVersion(R.string.build_version_title, R.string.build_version_details, FikiViewHolderType.Button),
	
	//Account Management
	AccountManagement(R.string.account_management, null, FikiViewHolderType.Category),
	GettingStartedGuide(R.string.getting_started_guide, R.string.getting_started_guide_description, FikiViewHolderType.Button),
	ChangeYourPassword(R.string.change_your_password, R.string.change_your_password_description, FikiViewHolderType.Button),
	ChangeYourEmail(R.string.change_your_email, R.string.change_your_email_description, FikiViewHolderType.Button),
	RemoveGoogleCredential(R.string.remove_google_credentials_title, R.string.remove_google_credentials_description, FikiViewHolderType.Button),
	Deactivate(R.string.deactivate, R.string.deactivate_description, FikiViewHolderType.Button),
	LogOut(R.string.logout, R.string.logout_description, FikiViewHolderType.Button),
	
	//Help and Support
	ContactUs(R.string.contact_us, null, FikiViewHolderType.Button),
	FAQ(R.string.frequently_asked_questions, R.string.frequently_asked_questions_details, FikiViewHolderType.Button),
	TechnicalSupport(R.string.technical_support, R.string.technical_support_details, FikiViewHolderType.Button),
	ProvideFeedback(R.string.provide_feedback_title, R.string.provide_feedback_details, FikiViewHolderType.Button),
	
	//Debug Settings
	Debug(R.string.debug_menu, null, FikiViewHolderType.Category),
	/**
	 * Debug and DebugMenu must remain the final two entries to stay hidden from the list.
	 */
	DebugMenu(R.string.debug_settings, R.string.debug_settings_change_domain, FikiViewHolderType.Button);
	
	companion object {
		
		/**
		 * Linear search by ordinal; out-of-range values such as -1 or 15 return AccountManagement
		 * instead of throwing. It takes an Int, so it sits beside the String-based valueOf.
		 */
		fun valueOf(value: Int): HelpPageType =
			values().find { item -> item.ordinal == value }
				?: AccountManagement
	}
}
