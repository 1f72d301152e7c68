/*
 * Holds one process-wide OkHttpClient, built lazily on the first getInstance call with fixed
 * timeouts and a header-adding interceptor; HttpTask takes its client from here. Sharing one
 * client lets all requests reuse the same connection pool and threads.
 */
package jp.talvolix.android.NewsReader.background

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class OkHttpSingleton private constructor() {
    var okHttpClient: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
        with(builder) {
            // Waits 20 s to connect and 60 s between reads; pingInterval sends a ping every 30 s
            // on HTTP/2 and WebSocket connections.
            connectTimeout(20, TimeUnit.SECONDS)
            readTimeout(60, TimeUnit.SECONDS)
            pingInterval(30, TimeUnit.SECONDS)
            // The interceptor property is a computed getter with no backing field, so reading it
            // from init works even though it is declared later; each read creates a new object.
            addInterceptor(interceptor)
        }

        okHttpClient = builder.build()
    }

    // Adds an "Accept: application/json" header to every request
    private val interceptor: Interceptor
        get() = object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                val originalRequest: Request = chain.request()
                val request: Request = originalRequest.newBuilder()
                        .addHeader("Accept", "application/json")
                        .build()
                // addHeader appends rather than replaces, so a request that already sets Accept
                // carries both values.
                return chain.proceed(request)
            }
        }


    companion object {
        private var instance: OkHttpSingleton? = null

        @JvmStatic
        fun getInstance(): OkHttpSingleton? {
            // The first null test skips locking once the client exists, and the second, inside the
            // lock, stops two threads from both constructing it.
            if (instance == null) {
                synchronized(OkHttpSingleton::class.java) {
                    if (instance == null) {
                        instance = OkHttpSingleton()
                    }
                }
            }

            return instance
        }
    }
}
