package com.briridor.virtuososdk.utility

import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * A utility class for building up SHA-256 hashes progressively.
 */
class HashProcessor {
    private val hexDigits = "0123456789ABCDEF".toCharArray()
    private val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
    private var lastHash: String? = null

    /**
     * [update] a string to the hash
     * @param data
     */
    fun update(data: String) {
        // toByteArray() encodes as UTF-8 by default.
        digest.update(data.toByteArray())
    }

    /**
     * [update] the hash with an array of bytes
     * @param data
     */
    fun update(data: ByteArray) {
        digest.update(data)
    }

    /**
     * [update] the hash with a buffer
     * @param data
     */
    fun update(data: ByteBuffer) {
        digest.update(data)
    }

    /**
     * @return the last computed SHA-256 hash, or an empty string if none was computed yet
     */
    fun getLastHash(): String {
        return lastHash ?: ""
    }

    /**
     * The SHA-256 hash for all the data that has been progressively added with [update]
     */
    fun hash(): String {
        // digest() also resets the digest, so a later hash() covers only data added after this
        // call.
        val bytes = digest.digest()
        val hash = toHex(bytes)
        lastHash = hash
        return hash
    }

    /**
     * Utility function to convert byte array to a Hex string
     */
    private fun toHex(bytes: ByteArray): String {
        val builder = StringBuilder(bytes.size * 2)
        for (byte in bytes) {
            val b = byte.toInt()
            // The mask drops sign extension: byte -1 becomes int -1, and -1 shr 4 and 0xf is 15,
            // so it prints "FF".
            builder.append(hexDigits[b shr 4 and 0xf])
            builder.append(hexDigits[b and 0xf])
        }
        return builder.toString()
    }


}
