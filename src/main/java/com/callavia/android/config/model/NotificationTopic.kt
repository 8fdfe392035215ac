/*
 * Immutable value holding a notification topic's id and display title.
 */
package com.callavia.android.config.model

data class NotificationTopic(val id: String, val title: String)
