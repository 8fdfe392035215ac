/*
 * Immutable hourly forecast: a time string and an integer temperature.
 */
package com.callavia.android.mainactivity.model

data class HourlyWeather(val time: String, val temperature: Int)
