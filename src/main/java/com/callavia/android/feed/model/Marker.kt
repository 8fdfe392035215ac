/*
 * Immutable value holding a marker's id and title, compared field by field.
 */
package com.callavia.android.feed.model

data class Marker(val id: String, val title: String)
