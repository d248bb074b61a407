package za.co.garnero.onecart

import android.app.Application
import com.facebook.FacebookSdk
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.FirebaseApp
import com.segment.analytics.Analytics
import io.branch.referral.Branch
import zendesk.core.Zendesk
import zendesk.support.Support

/**
 * The application: sets up, once per process, the libraries the screens use without setting up
 * themselves (Fresco's image pipeline, Branch, the Segment analytics singleton, Zendesk Support
 * and Firebase from the app's own resources).
 */
open class App : Application() {

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        Fresco.initialize(this)
        // On a phone the Facebook SDK starts from its own manifest's provider, which this build
        // does not merge; this is the call that provider makes.
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(applicationContext)
        Branch.getAutoInstance(this)
        // Guarded: Segment keeps its clients in JVM-wide statics, so a host that creates the
        // Application again in the same JVM (Robolectric, one per test) gets "duplicate client" /
        // "singleton already exists"; the first instance stays in use.
        try {
            Analytics.setSingletonInstance(Analytics.Builder(this, getString(R.string.analytics_write_key)).build())
        } catch (e: IllegalStateException) {
            android.util.Log.w("App", "Segment analytics already set up: " + e.message)
        }
        // The Zendesk stand-in keeps only the instance handed to Support; the identity is set per
        // user by the profile screen.
        Support.INSTANCE.init(Zendesk.INSTANCE)
    }
}
