/*
 * Declares storage for a refresh token together with a device identifier, leaving where and how
 * they are kept to each implementation.
 */
package com.beldevia.kidclass.production

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException

interface RefreshSessionStore {
    /**
     * The result is nullable, so callers must handle the case where no token is available.
     */
    fun loadRefreshToken(): String?

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    fun saveRefreshToken(refreshToken: String)
    fun clear()
    /**
     * Unlike the token, the device id is non-null, so every implementation must supply a value.
     */
    fun deviceId(): String
}
