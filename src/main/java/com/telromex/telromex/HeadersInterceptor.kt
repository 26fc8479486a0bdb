package com.telromex.telromex

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

/** Sends the app headers that the web view sends with each page along with each API request. */
class HeadersInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("x-chrono-app", "YOUR_APP_SIGNATURE")
            .header("x-os", "Android")
            .header("x-app-version", BuildConfig.VERSION_NAME)
            .header("x-android-sdk", Build.VERSION.SDK_INT.toString())
            .build()
        return chain.proceed(request)
    }
}
