/*
 * Exposes WebAuthn registration and sign-in to an Activity by wiring a platform credential proxy
 * and an HTTP client into one repository.
 */
package tech.zendania.auth.android

import android.app.Activity
import okhttp3.OkHttpClient
import tech.zendania.auth.android.http.WebAuthnHttp
import tech.zendania.auth.android.proxy.WebAuthnProxy

class AndroidAuth (

    activity: Activity,
    clientUrl: String,
    serviceUrl: String,
    httpClient: OkHttpClient
    ){

    /**
     * Built once per instance, and both entry points share it.
     */
    private val repository = WebauthnRepository(

        webAuthnProxy = WebAuthnProxy(activity),

        webAuthnHttp = WebAuthnHttp(httpClient, clientUrl, serviceUrl),
    )

    suspend fun register() = repository.register()

    suspend fun auth() = repository.auth()

}
