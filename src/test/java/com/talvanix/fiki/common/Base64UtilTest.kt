/*
 * Round-trips text and binary through Base64Util's JNI encode and decode, checks each result
 * against java.util.Base64, then feeds the decoder malformed input.
 */
package com.talvanix.fiki.common

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The native Base64JNI library that Base64Util loads agrees with java.util.Base64 both ways.
 */
@RunWith(RobolectricTestRunner::class)
class Base64UtilTest {

    @Test
    fun nativeRoundTripMatchesJavaBase64() {
        val base64 = Base64Util()
        // Lengths 0..5 cover no padding, one "=" and two "="
        for (text in listOf("", "f", "fo", "foo", "foob", "fooba", "Fiki photo \u00e9\u20ac")) {
            val bytes = text.toByteArray()
            val encoded = base64.encodeViaJni(bytes)
            assertEquals(java.util.Base64.getEncoder().encodeToString(bytes), encoded)
            assertArrayEquals(bytes, base64.decodeViaJni(encoded))
        }
        // Every byte value from 0 to 255, including values that are not valid UTF-8 text.
        val binary = ByteArray(256) { it.toByte() }
        assertEquals(java.util.Base64.getEncoder().encodeToString(binary), base64.encodeViaJni(binary))
        assertArrayEquals(binary, base64.decodeViaJni(base64.encodeViaJni(binary)))
        // The decoder also accepts input without its "=" padding.
        assertArrayEquals("foob".toByteArray(), base64.decodeViaJni("Zm9vYg"))
        // A character outside the alphabet gives null rather than an exception.
        assertNull(base64.decodeViaJni("Zm9v*g=="))
        // Five characters leave one past a full group of four, which no byte count encodes, so the
        // result is null.
        assertNull(base64.decodeViaJni("Zm9vY"))
        assertNull(base64.decodeViaJni(null))
    }
}
