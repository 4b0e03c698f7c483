/*
 * Builds the encrypted refresh-session store from private shared preferences, with
 * AndroidKeystoreSessionKeyProvider supplying keys. Each call makes a new store instance.
 */
package com.beldevia.kidclass.production

import android.content.Context

internal fun buildProductionSessionStore(context: Context): EncryptedRefreshSessionStore =
    EncryptedRefreshSessionStore(
        preferences = AndroidStringPreferences(
            context.getSharedPreferences(
                "beldevia-production-session-v1",
                Context.MODE_PRIVATE
            )
        ),
        keyProvider = AndroidKeystoreSessionKeyProvider()
    )
