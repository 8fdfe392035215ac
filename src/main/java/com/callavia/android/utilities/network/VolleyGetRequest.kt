/*
 * Bridges a Volley GET to a suspending caller. The worker thread decodes and parses the body, and
 * the queue's delivery then hands the value to the listener. Any failure instead resumes the
 * continuation with an exception. The companion's reified invoke supplies the full Type, so
 * callers name only T.
 */
package com.callavia.android.utilities.network

import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.Charset
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * A GET request for [uri] that hands [listener] the body: as text when [type] is String, else parsed
 * from JSON into [type]. An error, or a body that can't be parsed, resumes [continuation] with it.
 */
class VolleyGetRequest<T>(
    uri: Uri,
    private val type: Type,
    continuation: Continuation<T>,
    private val listener: Response.Listener<T>
) : Request<T>(Method.GET, uri.toString(), Response.ErrorListener { continuation.resumeWithException(it) }) {

    @Suppress("UNCHECKED_CAST")
    override fun parseNetworkResponse(response: NetworkResponse): Response<T> = try {
        // Decodes with the charset named in Content-Type, falling back to UTF-8 when none is
        // given.
        val text = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
        val value = if (type == String::class.java) text as T else Gson().fromJson<T>(text, type)
        Response.success(value, HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: JsonParseException) {
        // Volley routes this ParseError to the error listener, so the continuation resumes with
        // it.
        Response.error(ParseError(e))
    }

    // Only the success path reaches the listener; the continuation is touched only by the error
    // listener.
    override fun deliverResponse(response: T) = listener.onResponse(response)

    companion object {
        /** Takes T's whole type from the listener, so that Gson can fill a List<Marker> and the like. */
        inline operator fun <reified T> invoke(uri: Uri, continuation: Continuation<T>, listener: Response.Listener<T>) =
            VolleyGetRequest(uri, object : TypeToken<T>() {}.type, continuation, listener)
    }
}
