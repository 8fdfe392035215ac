/*
 * Loads hourly and daily weather forecasts for a zip code as suspending calls over Volley. Both
 * methods build a GET URL on the same forecast path and enqueue a VolleyGetRequest carrying the
 * continuation and a listener that resumes it with the list. The two differ only in type, period
 * and, for daily, a vendor parameter.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class WeatherRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) : WeatherRepository {

    private val baseUrl = "https://news-publisher.example/tncms/webservice/v1"

    override suspend fun getHourlyWeather(zipcode: String) = suspendCoroutine<List<HourlyWeather>> { continuation ->
        val responseListener = Response.Listener<List<HourlyWeather>> { response -> continuation.resume(response) }
        val uri = Uri.parse("$baseUrl/weather/forecast").buildUpon().apply {
            // The hourly request sends no vendor parameter, unlike getDailyWeather.
            appendQueryParameter("type", "hourly")
            appendQueryParameter("period", "48")
            appendQueryParameter("zipcode", zipcode)
        }.build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    /**
     * For zipcode 12345 the URL ends
     * /weather/forecast?vendor=noaa&type=daily&period=7&zipcode=12345, with the parameters in the
     * order appended.
     */
    override suspend fun getDailyWeather(zipcode: String) = suspendCoroutine<List<DailyWeather>> { continuation ->
        val responseListener = Response.Listener<List<DailyWeather>> { response -> continuation.resume(response) }
        val uri = Uri.parse("$baseUrl/weather/forecast").buildUpon().apply {
            appendQueryParameter("vendor", "noaa")
            appendQueryParameter("type", "daily")
            appendQueryParameter("period", "7")
            appendQueryParameter("zipcode", zipcode)
        }.build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }
}
