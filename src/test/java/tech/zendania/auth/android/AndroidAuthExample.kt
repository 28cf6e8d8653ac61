package tech.zendania.auth.android

import androidx.activity.ComponentActivity
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.zendania.auth.android.stubs.AuthServerStandIn
import tech.zendania.auth.android.stubs.Authenticator
import tech.zendania.auth.android.stubs.runAnswering

/** The example: an app registers a passkey, then signs in with it (mvn -B -q test -Dtest=AndroidAuthExample). */
@RunWith(RobolectricTestRunner::class)
class AndroidAuthExample {
    @Test
    fun registerThenSignIn() = AuthServerStandIn("ada").use { server ->
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val auth = AndroidAuth(activity, server.url, server.url, OkHttpClient())
        val phone = Authenticator()

        println("register(): " + runAnswering(activity, phone::approve) { auth.register() }.getOrThrow())
        // Sign-in succeeds only because register left a passkey in phone under rp id localhost and
        // the server now issues assertion options.
        println("auth(): " + runAnswering(activity, phone::approve) { auth.auth() }.getOrThrow())
    }
}
