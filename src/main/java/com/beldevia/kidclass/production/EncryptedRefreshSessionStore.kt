/*
 * Keeps a refresh token in string preferences as a JSON record of schema, nonce and ciphertext,
 * sealed with AES-GCM under the key from keyProvider. A save writes the record under the temporary
 * key and reads it back. It then commits it with preferences.replace under the active key and
 * reads that back, clearing the session on any failure. A load treats a remaining temporary
 * record, or a record that fails decryption or its format checks, as no session and clears it. A
 * random device ID is kept alongside.
 */
package com.beldevia.kidclass.production

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class EncryptedRefreshSessionStore(
    private val preferences: StringPreferences,
    private val keyProvider: SessionSecretKeyProvider,
    private val random: SecureRandom = SecureRandom(),
) : RefreshSessionStore {
    /**
     * Returns the stored ID if it is 43 URL-safe characters; otherwise it makes one from 32 random
     * bytes, which encode without padding to exactly 43 characters, and throws if storing fails.
     */
    override fun deviceId(): String =
        preferences.get(DEVICE_KEY)?.let { value ->
            if (DEVICE_PATTERN.matches(value)) {
                value
            } else {
                // A malformed device ID resets all stored session state.
                clearAll()
                null
            }
        } ?: run {
            val bytes = ByteArray(32)
            try {
                random.nextBytes(bytes)
                ENCODER.encodeToString(bytes).also { value ->
                    check(preferences.put(DEVICE_KEY, value)) { "device ID storage failed" }
                }
            } finally {
                // The raw bytes are zeroed in finally, also when storing throws.
                bytes.fill(0)
            }
        }

    override fun loadRefreshToken(): String? {
        if (preferences.get(TEMPORARY_KEY) != null) {
            // A leftover temporary record means an interrupted save; the session is dropped.
            clear()
            return null
        }
        val record = preferences.get(ACTIVE_KEY) ?: return null
        return try {
            decrypt(record)
        } catch (_: Exception) {
            // An unreadable record drops the stored session.
            clear()
            null
        }
    }

    override fun saveRefreshToken(refreshToken: String) {
        // Accepts 43 to 512 printable ASCII characters with no spaces; decrypt checks the same
        // rule, so a token that saves also passes on load.
        require(refreshToken.length in 43..512 && refreshToken.all { it in '!'..'~' }) {
            "refresh token is invalid"
        }
        // Ensures a valid device ID exists before the session is written, resetting all state if
        // the stored ID is malformed.
        deviceId()
        val record = encrypt(refreshToken)
        try {
            check(preferences.put(TEMPORARY_KEY, record)) { "temporary session write failed" }
            // The readback shows that the stored record decrypts to the same token before the
            // active record is touched.
            check(decrypt(preferences.get(TEMPORARY_KEY).orEmpty()) == refreshToken) {
                "temporary session readback failed"
            }
            check(preferences.replace(ACTIVE_KEY, record, TEMPORARY_KEY)) {
                "active session commit failed"
            }
            check(decrypt(preferences.get(ACTIVE_KEY).orEmpty()) == refreshToken) {
                "active session readback failed"
            }
        } catch (error: Exception) {
            // Any failure removes both session records and then rethrows the original error.
            clear()
            throw error
        }
    }

    override fun clear() {
        check(preferences.remove(ACTIVE_KEY, TEMPORARY_KEY)) { "session erase failed" }
    }

    private fun clearAll() {
        check(preferences.remove(ACTIVE_KEY, TEMPORARY_KEY, DEVICE_KEY)) { "session reset failed" }
    }

    private fun encrypt(refreshToken: String): String {
        val plaintext = refreshToken.encodeToByteArray()
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.ENCRYPT_MODE, keyProvider.getOrCreate())
            }
            // With no parameters given, the provider picks the GCM nonce during init; it must be
            // 12 bytes to match decrypt.
            val nonce = cipher.iv
            require(nonce.size == NONCE_BYTES) { "session nonce differs" }
            val ciphertext = cipher.doFinal(plaintext)
            // These bounds match decrypt: a 43-byte token plus the 16-byte GCM tag gives the
            // 59-byte minimum.
            require(ciphertext.size in 59..1_024) { "session ciphertext differs" }
            return JSONObject()
                .put("schema", SCHEMA)
                .put("nonce", ENCODER.encodeToString(nonce))
                .put("ciphertext", ENCODER.encodeToString(ciphertext))
                .toString()
        } finally {
            plaintext.fill(0)
        }
    }

    private fun decrypt(record: String): String {
        require(record.length in 1..2_048) { "session record size differs" }
        val value = JSONObject(record)
        require(value.hasExactKeys(setOf("schema", "nonce", "ciphertext"))) { "session record shape differs" }
        // Comparing with the re-serialized JSON rejects records with whitespace or other spellings
        // that encrypt would not produce.
        require(value.toString() == record) { "session record encoding differs" }
        require(value.getString("schema") == SCHEMA) { "session schema differs" }
        val nonce = decodeCanonical(value.getString("nonce"), NONCE_BYTES, NONCE_BYTES)
        val ciphertext = decodeCanonical(value.getString("ciphertext"), 59, 1_024)
        val plaintext = try {
            Cipher.getInstance(TRANSFORMATION).apply {
                // A wrong key, or an altered nonce or ciphertext, makes doFinal throw, and
                // loadRefreshToken turns that into a cleared session.
                init(Cipher.DECRYPT_MODE, keyProvider.getOrCreate(), GCMParameterSpec(TAG_BITS, nonce))
            }.doFinal(ciphertext)
        } finally {
            nonce.fill(0)
            ciphertext.fill(0)
        }
        return try {
            // Invalid UTF-8 throws here rather than being replaced.
            val decoded = plaintext.decodeToString(throwOnInvalidSequence = true)
            require(decoded.length in 43..512 && decoded.all { it in '!'..'~' }) {
                "refresh token plaintext differs"
            }
            decoded
        } finally {
            plaintext.fill(0)
        }
    }

    private fun decodeCanonical(value: String, minimum: Int, maximum: Int): ByteArray {
        val decoded = DECODER.decode(value)
        // The re-encoding must reproduce the input, so padded or other non-canonical Base64 is
        // rejected.
        require(decoded.size in minimum..maximum && ENCODER.encodeToString(decoded) == value) { "session Base64 differs" }
        return decoded
    }

    /**
     * Returns a fixed string, so printing the store shows no token or stored value.
     */
    override fun toString(): String = "EncryptedRefreshSessionStore(configured=true)"

    private companion object {
        const val ACTIVE_KEY = "active"
        const val TEMPORARY_KEY = "temporary"
        const val DEVICE_KEY = "device_id"
        const val SCHEMA = "beldevia-production-refresh/v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val NONCE_BYTES = 12
        const val TAG_BYTES = 16
        const val TAG_BITS = 128
        /**
         * URL-safe and unpadded; this encoder is shared by device IDs and record fields, which
         * decodeCanonical relies on.
         */
        val ENCODER: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
        val DECODER: Base64.Decoder = Base64.getUrlDecoder()
        val DEVICE_PATTERN = Regex("^[A-Za-z0-9_-]{43}$")
    }
}
