/*
 * Registers and refreshes push-notification tokens, lists topics and manages topic subscriptions
 * against one notification endpoint, choosing the operation through the action query parameter.
 * Every method builds a GET URL on baseUrl and ends it with the fixed profile parameter. It wraps
 * a resume-on-response listener and the continuation in a VolleyGetRequest and enqueues it on the
 * shared RequestQueue, suspending until resumed. The register, token_refresh, subscribe and
 * unsubscribe actions return a Boolean, and the topics action returns a list of NotificationTopic.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class NotificationRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) : NotificationRepository {

    private val baseUrl = "https://news-publisher.example/tncms/webservice/v1/app/notification"

    /**
     * The Boolean the listener receives becomes the return value, so the caller sees whatever the
     * request delivers for action=register.
     */
    override suspend fun registerFirebaseToken(token: String): Boolean = suspendCoroutine<Boolean> { continuation ->
        val responseListener = Response.Listener<Boolean> { response -> continuation.resume(response) }
        val uri = Uri.parse(baseUrl).buildUpon().apply {
            appendQueryParameter("action", "register")
            // appendQueryParameter percent-encodes the token, so characters such as ':' or '&'
            // inside it stay part of the value.
            appendQueryParameter("token", token)
            appendQueryParameter("profile", "YOUR_PROFILE_ID")
        }.build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    /**
     * Both tokens travel in one request. For example, old "a" and new "b" give
     * ?action=token_refresh&old_token=a&new_token=b&profile=..., with the parameters in the order
     * appended.
     */
    override suspend fun updateFirebaseToken(oldToken: String, newToken: String): Boolean = suspendCoroutine<Boolean> { continuation ->
        val responseListener = Response.Listener<Boolean> { response -> continuation.resume(response) }
        val uri = Uri.parse(baseUrl).buildUpon().apply {
            appendQueryParameter("action", "token_refresh")
            appendQueryParameter("old_token", oldToken)
            appendQueryParameter("new_token", newToken)
            appendQueryParameter("profile", "YOUR_PROFILE_ID")
        }.build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }
    override suspend fun getSubscribedTopics(token: String): List<NotificationTopic> = suspendCoroutine<List<NotificationTopic>> { continuation ->
        val responseListener = Response.Listener<List<NotificationTopic>> { response -> continuation.resume(response) }
        val uri = Uri.parse(baseUrl).buildUpon().apply {
            appendQueryParameter("action", "topics")
            appendQueryParameter("token", token)
            // The current time in milliseconds makes each topics URL differ from earlier ones.
            // Because Volley's default cache key is the URL, an entry stored under a previous
            // request cannot match this one.
            appendQueryParameter("timestamp", "${System.currentTimeMillis()}")
            appendQueryParameter("profile", "YOUR_PROFILE_ID")
        }.build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    /**
     * subscribe and unsubscribe differ only in the action value. Both name the device by token and
     * the topic by topicId.
     */
    override suspend fun subscribe(token: String, topicId: String): Boolean = suspendCoroutine<Boolean> { continuation ->
        val responseListener = Response.Listener<Boolean> { response -> continuation.resume(response) }
        val uri = Uri.parse(baseUrl).buildUpon().apply {
            appendQueryParameter("action", "subscribe")
            appendQueryParameter("token", token)
            appendQueryParameter("topic", topicId)
            appendQueryParameter("profile", "YOUR_PROFILE_ID")
        }.build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    override suspend fun unsubscribe(token: String, topicId: String): Boolean = suspendCoroutine<Boolean> { continuation ->
        val responseListener = Response.Listener<Boolean> { response -> continuation.resume(response) }
        // The only change from subscribe is action=unsubscribe, so the server tells the two apart
        // by that single parameter.
        val uri = Uri.parse(baseUrl).buildUpon().apply {
            appendQueryParameter("action", "unsubscribe")
            appendQueryParameter("token", token)
            appendQueryParameter("topic", topicId)
            appendQueryParameter("profile", "YOUR_PROFILE_ID")
        }.build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }
}
