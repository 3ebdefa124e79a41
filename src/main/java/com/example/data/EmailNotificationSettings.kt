/*
 * The saved email notification preferences of one user, as the email screen copies them into its
 * draft: the master switch, the notification address (blank means the account email) and the
 * apiValues of the subscribed event types.
 */
package com.example.data

data class EmailNotificationSettings(
    val enabled: Boolean,
    val email: String,
    val selectedTypes: List<String>
)
