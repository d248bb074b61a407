package za.co.garnero.onecart.helper

import com.oppwa.mobile.connect.provider.Connect

/**
 * Settings the app reads at start. The base URLs come from JVM system properties and default to a
 * server on this machine; BASEURL ends with '/', since Retrofit resolves the API's paths against it.
 */
object AppConstants {
    val BASEURL: String = System.getProperty("onecart.baseUrl", "http://localhost:8080/")
    val SERVERLESS_URL: String = System.getProperty("onecart.serverlessUrl", "http://localhost:8080/serverless/")

    const val STREAM_KEY = "onecart-chat"
    const val ALGOLIA_APP_ID = "onecart-search"
    const val ALGOLIA_API_KEY = "onecart-search-key"

    /** Card payments run against the payment provider's test system. */
    val PEACH_PROVIDER_MODE = Connect.ProviderMode.TEST
}
