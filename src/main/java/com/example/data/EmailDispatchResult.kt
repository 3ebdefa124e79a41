/*
 * What the email dispatch backend answers after sending a user's queued notification emails.
 */
package com.example.data

data class EmailDispatchResult(
    val message: String,
    val dispatched: Int,
    val failed: Int
)
