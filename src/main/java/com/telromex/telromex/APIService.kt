package com.telromex.telromex

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.http.GET

/** The shop's API. */
interface APIService {
    /** The link prefixes that open inside the web view rather than in another app. */
    @GET("/api/app/links")
    fun getLinksInternal(): Deferred<List<String>>
}

/** Adds the API's link prefixes to the activity's linksInternal; a failed call changes nothing. */
suspend fun loadExternalLink(service: APIService, activity: MainActivity) {
    try {
        val links = service.getLinksInternal().await()
        withContext(Dispatchers.Main) {
            activity.linksInternal.addAll(links)
        }
    } catch (e: Exception) {
        // errors are ignored, as getCartItemNumbers does
    }
}
