/*
 * Fetches the app profile, main and section configuration, section feeds, recent video markers and
 * live schedules over HTTP by wrapping Volley GET requests in suspending functions. Each method
 * builds a Uri and pairs it with a listener that resumes the coroutine with the response. It puts
 * both, with the continuation, into a VolleyGetRequest and adds that to the injected shared
 * RequestQueue. The caller stays suspended until the continuation is resumed. Nothing is kept
 * between calls beyond the queue and the base URL.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.feed.model.Marker
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MainRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) : MainRepository {

    private val baseUrl = "https://news-publisher.example/tncms/webservice/v1"

    /**
     * The listener resumes the continuation with each response it is given, and a second resume of
     * the same continuation throws, so each request may deliver at most one response.
     */
    override suspend fun getProfile(versionSelected: Int): String = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<String> { response -> continuation.resume(response) }
        val uri = Uri.parse("$baseUrl/app/profile").buildUpon().apply {
            appendQueryParameter("id", "YOUR_PROFILE_ID")
            // Zero leaves the version parameter out, while for example 3 appends version=3.
            // Negative values are appended too.
            if (versionSelected != 0) {
                appendQueryParameter("version", "$versionSelected")
            }
        }.build()

        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    override suspend fun getMainConfig(suffix: String): String = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<String> { response -> continuation.resume(response) }
        // A suffix that already holds a full URL is used without the site prefix
        val uri = Uri.parse("${if (suffix.contains("http")) "" else "https://news-publisher.example/"}$suffix/index.json").buildUpon().build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    override suspend fun getSectionsConfig(suffix: String): String = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<String> { response -> continuation.resume(response) }
        // This uses the same prefix rule as getMainConfig, with /sections/index.json appended
        // instead. The check matches "http" anywhere in the suffix, not only at its start.
        val uri = Uri.parse("${if (suffix.contains("http")) "" else "https://news-publisher.example/"}$suffix/sections/index.json").buildUpon().build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    /**
     * The token goes into the authtoken query parameter. The List<Marker> type argument of
     * suspendCoroutine fixes what the caller receives.
     */
    override suspend fun getRecentMarkers(authToken: String?) = suspendCoroutine<List<Marker>> { continuation ->
        val responseListener = Response.Listener<List<Marker>> { response -> continuation.resume(response) }
        val uri = Uri.parse("$baseUrl/video/get_recent_markers").buildUpon().apply {
            appendQueryParameter("authtoken", authToken)
        }.build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    override suspend fun getLiveVideoSchedule(url: String) = suspendCoroutine<List<LiveSchedule>> { continuation ->
        val responseListener = Response.Listener<List<LiveSchedule>> { response -> continuation.resume(response) }
        // The given URL is used as it is, since parsing and rebuilding adds no parameters.
        val uri = Uri.parse(url).buildUpon().build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    override suspend fun getSectionFeed(url: String): String = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<String> { response -> continuation.resume(response) }
        val uri = Uri.parse(url).buildUpon().build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }
}
