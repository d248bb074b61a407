/*
 * Builds and caches Retrofit clients for three base URLs and hands out AppApi instances from them.
 * All three share one OkHttp client, which has fixed timeouts and optional body logging. The
 * builders are prepared when the object loads, then init builds the shared client, and each
 * service getter attaches that client on its first access. useNetwork moves the work of a returned
 * observable off the main thread.
 */
package za.co.garnero.onecart.model

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import za.co.garnero.onecart.helper.AppConstants

object RetroFitService {

    /**
     * Each of these is null until its getter first runs, and is then reused for every later
     * access.
     */
    private var retrofit: Retrofit? = null
    private var serverlessRetrofit: Retrofit? = null
    private var sanityRetrofit: Retrofit? = null
    private val okHttpClient: OkHttpClient

    /**
     * Converter factories are tried in the order they are added, so Gson is offered each body type
     * before Scalars.
     */
    private val builder: Retrofit.Builder =
        Retrofit.Builder()
            .baseUrl(AppConstants.BASEURL)
            .addConverterFactory(GsonConverterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

    private val serverlessBuilder: Retrofit.Builder =
        Retrofit.Builder()
            .baseUrl(AppConstants.SERVERLESS_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

    /**
     * The base URL is read from a JVM system property, with a fixed fallback.
     */
    private val sanityBuilder: Retrofit.Builder =
        Retrofit.Builder()
            .baseUrl(System.getProperty("onecart.sanityUrl", "http://localhost:8080/sanity/v1/data/query/"))
            .addConverterFactory(GsonConverterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

    init {
        val builder = OkHttpClient.Builder()
            .readTimeout(120, TimeUnit.SECONDS)
            .connectTimeout(240, TimeUnit.SECONDS)

        val interceptor = HttpLoggingInterceptor()
        // BODY logs full request and response bodies, including headers, for every call made
        // through any of the three services, only when DEBUG logging is enabled for the OkHttp tag.
        interceptor.level = if (Log.isLoggable("OkHttp", Log.DEBUG)) {
            HttpLoggingInterceptor.Level.BODY
        } else {
            HttpLoggingInterceptor.Level.NONE
        }

        okHttpClient = builder.addInterceptor(interceptor).build()

    }

    /**
     * Subscription work runs on RxJava's I/O pool, and emissions are delivered on the Android main
     * thread.
     */
    fun <T> useNetwork(observable: Observable<T>): Observable<T> {
        return observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    val service: AppApi
        get() {

            if (retrofit == null) {
                // All three services share this one dispatcher, so the limit of 16 concurrent
                // requests per host applies across them; setting it again on each first build
                // changes nothing.
                okHttpClient.dispatcher.maxRequestsPerHost = 16
                retrofit = builder.client(okHttpClient).build()
            }
            // A new AppApi proxy is created on every access; only the Retrofit instance is cached.
            return retrofit!!.create(AppApi::class.java)
        }

    val serverlessService: AppApi
        get() {

            if (serverlessRetrofit == null) {
                okHttpClient.dispatcher.maxRequestsPerHost = 16
                serverlessRetrofit = serverlessBuilder.client(okHttpClient).build()
            }
            return serverlessRetrofit!!.create(AppApi::class.java)
        }

    val sanityService: AppApi
        get() {

            if (sanityRetrofit == null) {
                okHttpClient.dispatcher.maxRequestsPerHost = 16
                sanityRetrofit = sanityBuilder.client(okHttpClient).build()
            }
            return sanityRetrofit!!.create(AppApi::class.java)
        }
}
