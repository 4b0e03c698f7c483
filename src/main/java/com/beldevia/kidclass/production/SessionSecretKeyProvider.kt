/*
 * Gives session code a secret key through a one-method functional interface, so a lambda can serve
 * as the implementation.
 */
package com.beldevia.kidclass.production

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

fun interface SessionSecretKeyProvider {
    /**
     * These checked key-store and crypto failures are declared so Java callers must handle them;
     * Kotlin callers are not forced to catch them.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    /**
     * Nothing in this contract catches errors, so any listed exception reaches the caller.
     */
    fun getOrCreate(): SecretKey
}
