package com.talvanix.fiki.common

import android.os.Build

import java.util.Base64

/**
 * Use this library for Base64 encoding/decoding for API Level lower than 26. Base64 is provided
 * by the Java core for API 26+
 *
 */
class Base64Util: IBase64 {

    companion object {
        /**
         * Runs once, when the class is first used. If the library is missing, it throws
         * UnsatisfiedLinkError.
         */
        init {
            // Statically load the Base64 JNI code
            System.loadLibrary("Base64JNI")
        }
    }

    // JNI methods must be native. These will be defined in the C library
    private external fun base64EncodeFromJni(input: ByteArray, size: Int): String
    private external fun base64DecodeFromJni(input: String?): String?

    override fun encodeViaJni(byteArray: ByteArray): String {
        return base64EncodeFromJni(byteArray, byteArray.size)
    }
    override fun decodeViaJni(input: String?): ByteArray? {
        // The native decoder returns a String with one ISO-8859-1 character per byte, so every
        // byte comes back unchanged.
        return base64DecodeFromJni(input)?.toByteArray(Charsets.ISO_8859_1)
    }

    override fun encode(byteArray: ByteArray): String {
        // java.util.Base64 exists from API 26 (O). Older devices use the JNI path.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.getEncoder().encodeToString(byteArray)
        } else {
            encodeViaJni(byteArray)
        }
    }

    override fun decode(input: String?): ByteArray? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+, input that is not valid Base64 throws IllegalArgumentException rather
            // than returning null.
            Base64.getDecoder().decode(input)
        } else {
            decodeViaJni(input)
        }
    }
}
