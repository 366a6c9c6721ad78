/*
 * String constants kept in a companion object, so callers write BundleKeys.Name without an
 * instance. They are grouped as provided keys and regular keys. Each value is matched by its text,
 * so changing a value separates it from data saved under the old one. Two keys that share a value
 * would also read and write the same entry.
 */
package com.talvanix.fiki.common

class BundleKeys {
    companion object {
        //Providing Keys
        const val RecipientIdProvidedKey = "Their User ID Provided"
        const val UserIdProvidedKey = "My User ID Provided"
        const val MediaIdProvidedKey = "Media ID provided"
        const val UserMediaIdProvidedKey = "User Media ID Provided"
        const val ApplicationIdProvidedKey = "Application ID Provided"
        const val TheirImageSrcProvidedKey = "Their Image Source"
        const val MyImageSrcProvidedKey = "My Image Source"
        const val UserNameProvidedKey = "User Name Provided"
        const val PersonUserNameProvidedKey = "Person User Name"
        const val PasswordProvidedKey = "Password Provided"
        const val AccessTokenProvidedKey = "Access Token Provided"
        const val AuthorizationCode = "authorization_code"
        const val FikiMediaActionKey = "Fiki Media Action Performed"
        const val IsMediaEditable = "Can Edit Selected Media"
        const val FirstNameProvidedKey = "First Name Provided"
        const val LastNameProvidedKey = "Last Name Provided"
        const val EmailProvidedKey = "Email Provided"
        const val BirthdayProvidedKey = "Birthday Provided"

        //Regular Keys
        const val FullNameKey = "FullName"
        const val PasswordKey = "Password"
        const val UserImageKey = "Image Selected"
        const val UserVideoKey = "Video Selected"
        const val DidReceiveUserProfile = "Received User Profile Key"
        const val BirthdayKey = "Birthday"
        const val GenderKey = "Gender"
        const val EmailKey = "Email"
        const val BiographyKey = "Biography"
        const val MessageSummaryKey = "Message Summary"
        const val IsProfileImageKey = "Is Profile Image"
    }
}
