/*
 * Declares Base64 encoding and decoding, each with a plain and a JNI variant.
 */
package com.talvanix.fiki.common

interface IBase64 {
    fun decode(input: String?): ByteArray?
    fun decodeViaJni(input: String?): ByteArray?
    fun encode(byteArray: ByteArray): String
    fun encodeViaJni(byteArray: ByteArray) : String
}
