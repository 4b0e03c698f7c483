package com.beldevia.kidclass.production

import android.os.Looper
import com.beldevia.kidclass.device.AndroidKeyStoreStandIn
import com.beldevia.kidclass.device.HttpPatchStandIn
import com.beldevia.kidclass.server.StandInServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The running stand-in backend (started once per test JVM). */
val server: StandInServer get() = StandInServer.start()

/** Idles the main looper until [read] gives a value (at most 20 s). */
fun <T : Any> eventually(read: () -> T?): T {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        read()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "no answer within 20 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Starts a call whose callback lands on the main looper and waits for its answer. */
fun <T : Any> await(start: ((T) -> Unit) -> Unit): T {
    var result: T? = null
    start { result = it }
    return eventually { result }
}

/** The running stand-in, the device parts the JVM lacks (key store, PATCH) and the app's auth API, installed. */
fun installAuth() {
    server
    AndroidKeyStoreStandIn.install()
    HttpPatchStandIn.install()
    ProductionAuthApi.install(RuntimeEnvironment.getApplication())
}

/** Signs [phone] in through the app's auth API with the code the stand-in issued; returns the access token. */
fun signIn(phone: String): String {
    installAuth()
    await<AuthState> { ProductionAuthApi.requestOtp(phone, it) }
    val code = server.lastCode(normalizeMainlandPhone(phone))!!
    val state = await<AuthState> { ProductionAuthApi.verifyOtp(phone, code, ProductionAuthApi.deviceId(), it) }
    check(state == AuthState.Authenticated) { "sign-in gave $state" }
    return ProductionAuthApi.accessTokenOrNull()!!
}

/** The value of a call that must succeed. */
fun <T : Any> success(start: ((ApiResult<T>) -> Unit) -> Unit): T =
    when (val result = await(start)) {
        is ApiResult.Success -> result.value
        is ApiResult.Failure -> throw AssertionError("call failed: $result")
    }

/** Loads the profile as the app does after sign-in (which also caches the child id). */
fun profileOf(token: String): UserProfile = success { ProductionApi.loadProfile(token, it) }
